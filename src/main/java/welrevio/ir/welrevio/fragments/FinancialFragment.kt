/*
 * Shows the user's balance and recent transactions, drawn from the SharedObjects cache.
 * Pull-to-refresh is the only trigger for a Retrofit request here: it stores the returned list in
 * SharedObjects.lastTransactions and redraws. onResume draws from that cache, so the list shows
 * whatever was last stored until the next refresh. Tapping a transaction opens
 * DialogTransactionFragment with the item as JSON. The charge button starts BalanceChargeActivity
 * for a result, and a result code of 100 sends the host MainActivity's bottom navigation to index
 * 0.
 */
package welrevio.ir.welrevio.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import hivatec.ir.hivatectools.helper.StringHelper

import kotlinx.android.synthetic.main.fragment_financial.view.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.transaction.AllTransactionsActivity
import welrevio.ir.welrevio.activities.transaction.BalanceChargeActivity
import welrevio.ir.welrevio.dialog.DialogTransactionFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Transaction
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.TransactionsResponse

class FinancialFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_financial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Removes translucent status and, on API 21 and up, draws an opaque status bar in
        // R.color.statusBar. statusBarColor exists only from Lollipop on, hence the version check.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            requireActivity().window.statusBarColor = ContextCompat.getColor(requireActivity().applicationContext, R.color.statusBar)
        }

        requireView().allTransactionsBtn.setOnClickListener {
            startActivity(Intent(context, AllTransactionsActivity::class.java))
        }

        requireView().balanceChargeImg.setOnClickListener {
            // onActivityResult below checks only the result code, not this request code 0.
            startActivityForResult(Intent(context, BalanceChargeActivity::class.java), 0)
        }
        requireView().refresh.setOnRefreshListener {
            getLastTransactions()
        }
    }

    private fun getLastTransactions() {
        // Header values come from SharedObjects, together with the literal arguments "financial"
        // and 10.
        val call = ApiHelper.myApiInterface.getLastTransactions(
                SharedObjects.accept, SharedObjects.appVersion,
                SharedObjects.token, "financial", 10
        )

        call.enqueue(object : Callback<TransactionsResponse> {
            override fun onResponse(call: Call<TransactionsResponse>, response: Response<TransactionsResponse>) {
                // Stops the spinner before the body is checked, so it ends on success and on
                // server errors alike. The view is gone when the user left the tab before the
                // reply; the cache is still updated, and onResume draws it.
                view?.refresh?.isRefreshing = false
                // Retrofit gives a null body for non-2xx replies, and their payload is in
                // errorBody instead.
                if (response.body() != null) {
                    // An error code of 0 counts as success. Any other code shows the server's
                    // messages in a toast.
                    if (response.body()!!.error == 0) {
                        val result = response.body()!!.financial
                        SharedObjects.lastTransactions = result!!
                        if (view != null) loadLastTransactions(SharedObjects.lastTransactions)
                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            // Covers transport failures and exceptions raised while making or reading the request,
            // and shows only the throwable's message.
            override fun onFailure(call: Call<TransactionsResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The balance comes from SharedObjects.user.credit, not from the transactions reply, so it
     * reflects whatever user object is cached.
     */
    private fun loadLastTransactions(lastTransactions: ArrayList<Transaction>) {
        requireView().balance.text = StringHelper.get3Digits(SharedObjects.user.credit.toString())

        // A fresh adapter is built on each call, and the click listener below is bound to
        // Transaction rows only.
        val adapter = HivaRecyclerAdapter(lastTransactions as ArrayList<out Any>)
        requireView().lastTransactionsContainer.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().lastTransactionsContainer.adapter = adapter
        adapter.setOnItemClickListener(Transaction::class.java, object : OnItemClickListener<Transaction> {
            override fun onItemClicked(item: Transaction, holder: ItemHolder?) {
                val b = Bundle()
                // The dialog receives the tapped item only as a JSON string under the
                // "transaction" argument key.
                b.putString("transaction", Gson().toJson(item))
                val dialog = DialogTransactionFragment()
                dialog.arguments = b
                // When the fragment is detached, fragmentManager is null and no dialog is shown.
                fragmentManager?.let { dialog.show(it, dialog.tag) }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the front, drawing the cached list even if no refresh has
        // happened yet.
        loadLastTransactions(SharedObjects.lastTransactions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code qualifies. Only a result code of 100 switches the tab.
        if (resultCode == 100) {
            (activity as MainActivity).findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).currentItem = 0
        }
    }
}
