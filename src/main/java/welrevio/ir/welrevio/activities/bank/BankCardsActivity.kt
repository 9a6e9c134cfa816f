/*
 * Shows the user's saved bank cards as a vertical list headed by an "add card" entry, fetched from
 * the server each time the screen resumes. getCards stores the returned cards in
 * SharedObjects.cards, and loadAllCards then rebuilds the adapter from that shared list, so the
 * list reflects the last successful fetch. Tapping a card opens a card dialog with this activity
 * as its listener. The dialog's removeClicked callback reloads both this list and the activated
 * cards kept in SharedObjects.init. A first-visit help dialog is shown once, guarded by a
 * persisted flag.
 */
package welrevio.ir.welrevio.activities.bank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.appizona.yehiahd.fastsave.FastSave
import com.github.ybq.android.spinkit.SpinKitView

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.dialog.DialogBankCardFragment
import welrevio.ir.welrevio.dialog.DialogFirstCardFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.BankCardBig
import welrevio.ir.welrevio.model.BankCardNew
import welrevio.ir.welrevio.webservice.ActivatedCardsResponse
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.BankAccountsResponse

class BankCardsActivity : NewParent(), DialogBankCardFragment.ClickedListener {

    override fun getIntentData() {

    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_bank_cards)
    }

    override fun refreshContent() {

    }

    override fun setActivityContent() {
        // The spinner stays visible until loadAllCards hides it, which happens only after a
        // successful fetch. An error body or a network failure leaves it showing.
        findViewById<SpinKitView>(R.id.loading).visibility = View.VISIBLE
    }

    override fun instantiateViews() {
        // Only the presence of the "bankDialog" key is checked, never its stored value. Because
        // the key is saved right after showing, the help dialog appears only on the first visit.
        if (!FastSave.getInstance().isKeyExists("bankDialog")) {
            val dialogFirstCardFragment = DialogFirstCardFragment()
            dialogFirstCardFragment.show(supportFragmentManager, dialogFirstCardFragment.tag)
            FastSave.getInstance().saveObject("bankDialog", true)
        }
    }

    override fun setViewListeners() {

        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }

    }

    override fun prepareToolbar() {


    }

    private fun getCards() {
        // The request is asynchronous, and Retrofit on Android delivers these callbacks on the
        // main thread, so they can touch views directly.
        ApiHelper.myApiInterface.allCards(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token).enqueue(object : Callback<BankAccountsResponse> {
            override fun onResponse(call: Call<BankAccountsResponse>, response: Response<BankAccountsResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        // A success with a null card list keeps the previously stored
                        // SharedObjects.cards and still rebuilds the view from it.
                        if (response.body()!!.cards != null)
                            SharedObjects.cards = response.body()!!.cards!!
                        loadAllCards()
                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A non-success HTTP status leaves body() null, so the raw error body goes to
                    // ErrorHandler instead of a toast.
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<BankAccountsResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadAllCards() {
        findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
        // A new adapter is created on every load and replaces the previous one, so repeated
        // fetches do not duplicate rows.
        val adapter = HivaRecyclerAdapter()
        findViewById<RecyclerView>(R.id.bankCardsContainer).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The add entry always sits at position 0, followed by the fetched cards in the order the
        // server returned them.
        adapter.addItem(BankCardNew())
        if (SharedObjects.cards!!.size > 0) {
            SharedObjects.cards!!.forEach {
                adapter.addItem(it)
            }
        }
        findViewById<RecyclerView>(R.id.bankCardsContainer).adapter = adapter
        adapter.notifyDataSetChanged()
        adapter.setItemsListener(BankCardNew::class.java, object : BankCardNew.ClickedListener {
            override fun newCardClicked(bankCardNew: BankCardNew) {
                // No result is read back here. Returning from that screen resumes this activity,
                // and onResume fetches again, which picks up the new card.
                startActivityForResult(Intent(context, BankCardNewActivity::class.java), 0)
            }
        })

        adapter.setItemsListener(BankCardBig::class.java, object : BankCardBig.ClickedListener {
            override fun cardClicked(bankCardBig: BankCardBig) {
                val bundle = Bundle()
                // If the card has no id, the dialog gets an empty bundle with no "cardId".
                if (bankCardBig.id != null)
                    bundle.putInt("cardId", bankCardBig.id!!)
                val dialog = DialogBankCardFragment()
                dialog.arguments = bundle
                // Registering this activity is what lets the dialog call removeClicked after a
                // removal.
                dialog.setListener(this@BankCardsActivity)
                dialog.show(supportFragmentManager, dialog.tag)
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Runs on first start and again every time the user comes back to this screen.
        getCards()
    }


    override fun removeClicked() {
        // The two requests are independent and run in parallel, so either may finish first.
        getCards()
        refreshActivatedCards()
    }

    companion object {
        /**
         * Reloads init's activated_cards, the cards the payment screens offer, after a card was
         * added or removed.
         */
        fun refreshActivatedCards() {
            ApiHelper.myApiInterface.getActivatedCards(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token, "activated_cards").enqueue(object : Callback<ActivatedCardsResponse> {
                override fun onResponse(call: Call<ActivatedCardsResponse>, response: Response<ActivatedCardsResponse>) {
                    if (response.body()?.error == 0)
                        SharedObjects.init.activated_cards = response.body()!!.activated_cards
                }

                // A failure is ignored, which keeps the previous activated_cards in place.
                override fun onFailure(call: Call<ActivatedCardsResponse>, t: Throwable) {}
            })
        }
    }
}
