/*
 * A file attachment row. A tap anywhere on its layout passes this item to the listener, which must
 * implement ClickedListener, and a check mark is shown while done is true.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class OrderItemsAttach : ItemBinder {
    override fun getResourceId(): Int {
        return R.layout.item_order_attach
    }

    var name: String? = null
    var label: String? = null
    var position: Int? = null
    /**
     * done starts false and binding reads it with !!, so a null here makes binding throw.
     */
    var done: Boolean? = false
    var uri: String? = null

    interface ClickedListener {
        fun attachClicked(orderItemsAttach: OrderItemsAttach)
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView>(R.id.label)?.setText(label)



        binder!!.find<ConstraintLayout>(R.id.layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (listener as ClickedListener).attachClicked(this@OrderItemsAttach)
            }

        })
        // Both branches set the visibility, so a recycled holder does not keep the check mark of
        // an earlier item.
        if (done!!) {
            binder.find<ImageView>(R.id.check)!!.visibility = View.VISIBLE
        } else {
            binder.find<ImageView>(R.id.check)!!.visibility = View.GONE
        }
    }

}
