/*
 * Shows every entry of SharedObjects.schema as a tappable card in a two-column grid, built once
 * the view exists. Tapping a card passes that entry's title and order data to a
 * DialogOrderTypeFragment, while a separate button opens OrdersActivity. When an activity result
 * comes back with code 140 and the saved "PAYRESULT" flag set, OrderDetailsActivity is opened with
 * the returned order id.
 */
package welrevio.ir.welrevio.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.appizona.yehiahd.fastsave.FastSave

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.order.OrderDetailsActivity
import welrevio.ir.welrevio.activities.order.OrdersActivity
import welrevio.ir.welrevio.dialog.DialogOrderTypeFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Schema

class OrderFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both window calls use activity!!, so this throws if the fragment is not attached to an
        // activity.
        activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity!!.window.statusBarColor = ContextCompat.getColor(context!!, R.color.statusBar);
        }
        // Each key/value pair of the shared map becomes one Schema, in the map's own iteration
        // order; an empty map gives an empty grid.
        val ordersArrayList = arrayListOf<Schema>()
        // map is used only for its side effect of filling ordersArrayList, and its returned list
        // is discarded.
        SharedObjects.schema.map {
            ordersArrayList.add(Schema(it.key, it.value))
        }
        val recyclerAdapter = HivaRecyclerAdapter(ordersArrayList)
        // Two columns that scroll vertically, so four entries fill two rows.
        requireView().findViewById<RecyclerView>(R.id.orderContainer).layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.orderContainer).adapter = recyclerAdapter
        val moreBtn = requireView().findViewById<TextView>(R.id.allOrdersBtn)
        moreBtn.setOnClickListener { startActivity(Intent(context, OrdersActivity::class.java)) }
        // The listener is keyed to the Schema class, so it fires for the Schema items the adapter
        // holds.
        recyclerAdapter.setItemsListener(Schema::class.java, object : Schema.ClickedListener {
            override fun layoutClicked(item: Schema) {
                val bundle = Bundle()
                bundle.putString("orderType", item.title)
                // When item.order is null, the "orderPic" and "orderTitle" arguments are stored as
                // null.
                bundle.putString("orderPic", item.order?.icon)
                bundle.putString("orderTitle", item.order?.title)
                val dialogFragment = DialogOrderTypeFragment()
                dialogFragment.arguments = bundle
                // If the fragment has no fragmentManager, nothing is shown and the tap is silently
                // ignored.
                fragmentManager?.let { dialogFragment.show(it, dialogFragment.tag) }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold: the result code must be exactly 140 and the boolean stored
        // under "PAYRESULT" must be true.
        if (resultCode == 140 && FastSave.getInstance().getBoolean("PAYRESULT")) {
            val intent = Intent(context, OrderDetailsActivity::class.java)
            // If the result has no "ORDERID" extra, "0" is passed. If there is no result intent at
            // all, the extra is the text "null".
            intent.putExtra("ORDERID", data?.getIntExtra("ORDERID", 0).toString())
            startActivity(intent)
        }
    }
}
