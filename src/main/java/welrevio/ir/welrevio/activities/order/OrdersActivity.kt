/*
 * Shows the user's orders as a paged list, fetched ten at a time from the orders endpoint.
 * setActivityContent wires up the RecyclerView and requests the first page through getOrders,
 * which fills the adapter via loadItems; later pages come from loadMore, which the scroll listener
 * triggers. Both request paths share pageNumber and the loadMore flag: a response advances
 * pageNumber only when it names a next page, and a LoadingItem sits at the end of the list
 * whenever more can be fetched. Tapping an order opens its details, and a payment flagged there
 * closes this screen with result 140.
 */
package welrevio.ir.welrevio.activities.order

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appizona.yehiahd.fastsave.FastSave
import com.google.gson.Gson
import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_orders.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.LoadingItem
import welrevio.ir.welrevio.model.OrdersItem
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.OrdersResponse

class OrdersActivity : ParentActivity() {

    /**
     * Page to request next; it starts at 1 and goes up by one only after a response with a
     * next_page_url, so once page 1 reports a next page it holds 2.
     */
    var pageNumber: Int = 1
    var ordersAdapter: HivaRecyclerAdapter = HivaRecyclerAdapter()
    var loadMoreItem: LoadingItem? = null
    /**
     * True only while another page exists and no page request is in flight; the scroll listener
     * checks it before calling loadMore.
     */
    var loadMore = false

    override fun prepareToolbar() {

    }

    override fun getIntentData() {

    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {
        back.setOnClickListener {
            onBackPressed()
        }
    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_orders)
    }

    override fun setActivityContent() {
        // Clearing the flag here means only a payment recorded after this screen opened makes
        // onActivityResult finish it.
        FastSave.getInstance().saveBoolean("PAYRESULT",false)
        loadMoreItem = LoadingItem()
        ordersAdapter = HivaRecyclerAdapter()
        ordersContainer.layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        ordersContainer.adapter = ordersAdapter
        // fetch the next page once the last item is visible
        ordersContainer.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val mLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                // The LoadingItem is the last row whenever loadMore is true, so this fires once
                // that row is in view when the scroll state changes.
                if (mLayoutManager.findLastVisibleItemPosition() == ordersAdapter.itemCount -1 && loadMore) {
                    loadMore()
                }
            }
        })
        getOrders()
    }

    private fun loadItems(items: ArrayList<OrdersItem>) {
        // Replaces whatever the adapter held, so this suits the first page only; loadMore appends
        // later pages instead.
        ordersAdapter.items = items
        if(loadMore){
            ordersAdapter.addItem(loadMoreItem)
        }
        ordersAdapter.notifyDataSetChanged()
        // The tapped order is serialized to JSON with Gson and passed to the details screen, which
        // is started for a result so onActivityResult runs when it returns.
        ordersAdapter.setItemsListener(OrdersItem::class.java, object : OrdersItem.ClickedListener{
            override fun layoutClicked(item: OrdersItem) {
                val intent = Intent(context,OrderDetailsActivity::class.java)
                intent.putExtra("orderDetails",Gson().toJson(item))
                startActivityForResult(intent,0)
            }
        })
    }

    private fun getOrders() {
        loading.visibility = View.VISIBLE
        ApiHelper.myApiInterface.getOrders(SharedObjects.accept,
            SharedObjects.appVersion,SharedObjects.token,pageNumber,10).enqueue(object :Callback<OrdersResponse>{
            override fun onFailure(call: Call<OrdersResponse>, t: Throwable) {
                loading.visibility = View.GONE
                Toast.makeText(context,t.message,Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<OrdersResponse>, response: Response<OrdersResponse>) {
                loading.visibility = View.GONE
                response.body()?.let {
                    // Only an error field of 0 counts as success; any other value, including null,
                    // shows the server's messages, and a null body does nothing beyond hiding the
                    // spinner.
                    if(it.error != null && it.error == 0){
                        if(response.body()!!.next_page_url != null) {
                            loadMore = true
                            pageNumber++
                        }
                        response.body()!!.orders?.let {
                            loadItems(it)
                        }
                    }
                    else{
                        Toast.makeText(context,response.body()!!.messages,Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    private fun loadMore() {
        // Cleared before the request so further scroll events can't start a second request for the
        // same page while this one runs.
        loadMore = false
        ApiHelper.myApiInterface.getOrders(SharedObjects.accept,
            SharedObjects.appVersion,SharedObjects.token,pageNumber,10)
            .enqueue(object : Callback<OrdersResponse>{
                // A failure turns loadMore back on, so the next scroll to the end asks for the same
                // page again.
                override fun onFailure(call: Call<OrdersResponse>, t: Throwable) {
                    loadMore = true
                    Toast.makeText(context,t.message,Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<OrdersResponse>, response: Response<OrdersResponse>) {
                    response.body()?.let {
                        if(it.error != null && it.error == 0){
                            loading.visibility = View.GONE
                            // The spinner row is removed before the new orders are appended so it
                            // doesn't end up mid-list; it is added back at the end only if yet
                            // another page exists.
                            ordersAdapter.removeItem(loadMoreItem)
                            ordersAdapter.addItems(response.body()!!.orders)
                            if(response.body()!!.next_page_url != null) {
                                loadMore = true
                                pageNumber++
                                ordersAdapter.addItem(loadMoreItem)
                            }
                            else{
                                loadMore = false
                            }
                            ordersAdapter.notifyDataSetChanged()
                        }
                        else{
                            loadMore = true
                            Toast.makeText(context,response.body()!!.messages,Toast.LENGTH_SHORT).show()
                        }
                    } ?: run { loadMore = true }
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // after a finished payment, hand the order id back to the caller
        if(FastSave.getInstance().isKeyExists("PAYRESULT")
            && FastSave.getInstance().getBoolean("PAYRESULT")){
            val i = Intent()
            // When data is null this extra is null rather than 0; otherwise it carries the details
            // screen's ORDERID, or 0 if that extra is absent.
            i.putExtra("ORDERID",data?.getIntExtra("ORDERID",0))
            setResult(140,i)
            finish()
        }
    }
}
