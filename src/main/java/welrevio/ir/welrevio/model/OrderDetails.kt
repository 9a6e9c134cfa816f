/*
 * A label and value row for order details. The value text is clickable and reports this row to the
 * listener given at binding, which must implement ClickListener.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class OrderDetails(
    var label: String?,
    var present: String?,
    var key: String?
) :
    ItemBinder {


    interface ClickListener {
        fun linkCLicked(orderDetails: OrderDetails)
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView?>(R.id.label)?.setText(label)

        binder?.find<TextView?>(R.id.present)?.setText(present)
        // The cast runs only on click, so a listener of another type fails only when the value is
        // tapped.
        binder?.find<TextView?>(R.id.present)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (listener as ClickListener).linkCLicked(this@OrderDetails)
            }
        })
    }

    override fun getResourceId(): Int {
      return R.layout.item_order_details
    }

}
