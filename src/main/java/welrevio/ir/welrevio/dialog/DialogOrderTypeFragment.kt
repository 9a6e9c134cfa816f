/*
 * Shows a dialog listing the services of one order type, looked up in SharedObjects.schema by the
 * "orderType" argument, with the logo and title also taken from the arguments. Tapping a service
 * closes the dialog and opens OrderSubmitActivity with that service's name, title and terms as
 * extras.
 */
package welrevio.ir.welrevio.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.order.OrderSubmitActivity
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.OrderType

class DialogOrderTypeFragment : DialogFragment() {
    var name: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_order_type_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments
        // The double-bang throws if the dialog was created without arguments.
        val orderType=bundle!!.getString("orderType")
        val orderPic=bundle.getString("orderPic")
        val orderTitle=bundle.getString("orderTitle")

        // The logo is loaded only while the fragment has a context.
        context?.let {
            Glide.with(it)
                .load(orderPic)
                .into(requireView().findViewById<ImageView>(R.id.logo))
        }

        requireView().findViewById<TextView>(R.id.title).text = orderTitle

        // Items are null when orderType is missing or not a key in the schema.
        val items=SharedObjects.schema[orderType]?.services

        val adapter = HivaRecyclerAdapter(items)
        requireView().findViewById<RecyclerView>(R.id.ordersTypeContainer).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.ordersTypeContainer).adapter = adapter


        // The click listener applies to rows bound to OrderType.
        adapter.setItemsListener(OrderType::class.java, object : OrderType.ClickedListener {
            override fun layoutClicked(orderType: OrderType) {
                dismiss()
                val intent = Intent(context, OrderSubmitActivity::class.java)
                // The service title is sent twice, under both formName and orderTitle.
                intent.putExtra("formKey", orderType.name);
                intent.putExtra("formName", orderType.title);
                intent.putExtra("orderTitle", orderType.title);
                intent.putExtra("TERMS", orderType.terms);
                startActivityForResult(intent, 0);
            }
        })
    }
}
