/*
 * Placeholder row for adding a card; it carries no data and reports taps through its own
 * ClickedListener.
 */
package welrevio.ir.welrevio.model

import androidx.constraintlayout.widget.ConstraintLayout

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class BankCardNew : ItemBinder {

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // The listener is cast on each tap, so it must implement this class's ClickedListener.
        binder!!.find<ConstraintLayout>(R.id.layout).setOnClickListener { (listener as ClickedListener).newCardClicked(this) }
    }

    override fun getResourceId(): Int {
        return R.layout.item_bank_card_new
    }

    interface ClickedListener{
        fun newCardClicked(card: BankCardNew)
    }
}
