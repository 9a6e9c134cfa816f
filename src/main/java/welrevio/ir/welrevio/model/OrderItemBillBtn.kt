/*
 * A row holding only the bill button; a tap calls billBtnClicked on the listener given at binding,
 * passing this row.
 */
package welrevio.ir.welrevio.model

import android.view.View

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R

class OrderItemBillBtn : ItemBinder{
    interface ClickedListener {
        fun billBtnClicked(orderItemBillBtn: OrderItemBillBtn)
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // The listener is cast to ClickedListener on each tap, so it must implement that interface
        // or the tap throws.
        binder?.itemView?.findViewById<HivaButton>(R.id.billBtn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (listener as ClickedListener).billBtnClicked(this@OrderItemBillBtn)
            }
        })

    }

    override fun getResourceId(): Int {
        return R.layout.item_order_bill_btn
    }

}
