/*
 * Binds a description row whose attach image reports taps. Each tap passes this item to the
 * listener, which must implement ClickedListener or the cast throws on tap.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsDescWithAttach: ItemBinder {
    override fun getResourceId(): Int {
        return R.layout.item_order_user_desc_withattach
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
            // binder must be non-null, or the !! throws. Binding again replaces the click
            // listener, so each tap is reported once.
            binder!!.find<ImageView>(R.id.attach).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    (listener as ClickedListener).attachClicked(this@OrderItemsDescWithAttach)
                }
            })
    }

    interface ClickedListener {
        fun attachClicked(orderItemsDescWithAttach: OrderItemsDescWithAttach)
    }
}
