/*
 * Shows the user's transactions as a paged list: the first page is fetched when the activity
 * content is set up, and each later page when the list is scrolled to its last item. pageNumber
 * holds the page to ask for next, and loadMore says whether another page exists with no request
 * for it running. Both are read by the scroll listener and written by the two network callbacks.
 * Each page arrives as a map from a header key to transactions, and is flattened into the shared
 * adapter as a header row followed by its transactions, with a LoadingItem row kept at the end
 * while more pages remain. Tapping a transaction opens it in a dialog.
 */
package welrevio.ir.welrevio.activities.transaction

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import kotlinx.android.synthetic.main.activity_all_transactions.*
import retrofit2.Call
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.dialog.DialogTransactionFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.LoadingItem
import welrevio.ir.welrevio.model.Transaction
import welrevio.ir.welrevio.model.TransactionHeaderViewHolder
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.FinancialResponse

class AllTransactionsActivity : ParentActivity() {

    /**
     * Page to request next; it starts at 1 and is advanced only when a response carries a
     * next_page_url, so while more pages exist it names the one not yet fetched.
     */
    var pageNumber = 1
    /**
     * True only while the server has reported a further page and no loadMore request is in flight;
     * the scroll listener calls loadMore only when it is set.
     */
    var loadMore = false
    /**
     * One placeholder row shared by all pages; because it is the same instance each time,
     * removeItem can take it out before new rows are appended, so it ends up last.
     */
    var loadMoreItem: LoadingItem? = null
    var transactionsAdapter: HivaRecyclerAdapter = HivaRecyclerAdapter()
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_all_transactions)
    }

    override fun getIntentData() {

    }

    override fun instantiateViews() {

    }

    override fun prepareToolbar() {

    }

    override fun setActivityContent() {

        loadMoreItem = LoadingItem()

        // A fresh adapter replaces the one from the field initializer, so no rows from an earlier
        // call of this method are kept.
        transactionsAdapter = HivaRecyclerAdapter()
        transactionContainer.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        transactionContainer.adapter = transactionsAdapter
        // Fetch the next page once the last item becomes visible
        transactionContainer.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val manager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastItemPosition = manager.findLastVisibleItemPosition()
                // The check runs on scroll state changes, not on every scrolled pixel; e.g. a page
                // with 2 headers, 10 transactions and the loading row has 13 items, so the request
                // starts when index 12 is the last visible one.
                if (lastItemPosition == transactionsAdapter.itemCount - 1) {
                    if (loadMore) {
                        loadMore()
                    }
                }
            }
        })
        transactionsAdapter.setOnItemClickListener(Transaction::class.java, object :
                OnItemClickListener<Transaction> {
            override fun onItemClicked(item: Transaction?, holder: ItemHolder) {
                // The tapped Transaction is passed to the dialog as a Gson JSON string in its
                // arguments under the key "transaction", not as the object itself.
                val transactionsString = Gson().toJson(item)
                val b = Bundle()
                b.putString("transaction",transactionsString)
                val dialogFragment = DialogTransactionFragment()
                dialogFragment.arguments = b
                dialogFragment.show(supportFragmentManager,dialogFragment.tag)
            }
        })

        // The first page is requested only after the adapter and listeners exist, because its
        // callback writes into the adapter.
        getTransactions()
    }

    /**
     * Flattens one page into the adapter in the map's iteration order: each key becomes a header
     * row followed by that key's transactions. The loading row is added only if loadMore is
     * already set, which is why the first-page callback updates the flags before calling this.
     */
    private fun loadItems(items: Map<String, ArrayList<Transaction>>) {
        for (i in items) {
            transactionsAdapter.addItem(TransactionHeaderViewHolder(i.key))
            for (item in i.value)
                transactionsAdapter.addItem(item)
        }
        if (loadMore)
            transactionsAdapter.addItem(loadMoreItem)
        transactionsAdapter.notifyDataSetChanged()
    }
    override fun refreshContent() {

    }

    override fun setViewListeners() {
        back.setOnClickListener {
            onBackPressed()
        }
    }
    private fun getTransactions() {
        // The progress view is hidden only on a success response.
        loading.visibility = View.VISIBLE
        ApiHelper.myApiInterface.getTransactions(
            SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
            pageNumber, 10, 0
        ).enqueue(object : retrofit2.Callback<FinancialResponse> {
            override fun onFailure(call: Call<FinancialResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<FinancialResponse>,
                response: retrofit2.Response<FinancialResponse>
            ) {
                val serverResponse: FinancialResponse? = response.body()
                if (serverResponse != null) {
                    // A body counts as a success only when error is exactly 0; any other value, or
                    // null, shows the server's messages instead.
                    if (serverResponse.error != null && serverResponse.error == 0) {
                        loading.visibility = View.GONE
                        // For example, when page 1 carries a next_page_url, pageNumber becomes 2
                        // and loadMore is set before loadItems runs, so the loading row is
                        // appended.
                        if (serverResponse.next_page_url != null) {
                            loadMore = true
                            pageNumber++
                        }
                        serverResponse.transactions?.let {
                            loadItems(it)
                        }
                    } else {
                        Toast.makeText(context, serverResponse.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        })
    }

    private fun loadMore() {
        // Cleared before the request, so repeated scroll events send one call; a failed or error
        // response turns it back on, so the next scroll to the end asks for the page again.
        loadMore = false
        ApiHelper.myApiInterface.getTransactions(
            SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
            pageNumber, 10, 0
        ).enqueue(object : retrofit2.Callback<FinancialResponse> {
            override fun onFailure(call: Call<FinancialResponse>, t: Throwable) {
                loadMore = true
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<FinancialResponse>,
                response: retrofit2.Response<FinancialResponse>
            ) {
                val serverResponse: FinancialResponse? = response.body()
                if (serverResponse != null) {
                    if (serverResponse.error != null && serverResponse.error == 0) {
                        loading.visibility = View.GONE
                        // The loading row is taken out first so the new headers and transactions
                        // follow the previous page directly; it is appended again below only if
                        // another page exists.
                        transactionsAdapter.removeItem(loadMoreItem)
                        serverResponse.transactions?.let {
                            for (i in it) {
                                transactionsAdapter.addItem(TransactionHeaderViewHolder(i.key))
                                for (item in i.value)
                                    transactionsAdapter.addItem(item)
                            }
                        }
                        // Same paging step as the first load: the flag and page number change only
                        // when the server gives a next_page_url, and otherwise loadMore stays
                        // false so no further request is made.
                        if (serverResponse.next_page_url != null) {
                            loadMore = true
                            pageNumber++
                            transactionsAdapter.addItem(loadMoreItem)
                        } else
                            loadMore = false
                        // One full refresh after the removal and all additions, rather than
                        // per-row notifications.
                        transactionsAdapter.notifyDataSetChanged()
                    } else {
                        loadMore = true
                        Toast.makeText(context, serverResponse.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else loadMore = true
            }
        })
    }
}
