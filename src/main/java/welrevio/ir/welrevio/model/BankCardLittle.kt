/*
 * Fills the item_bank_card_little row with the bank name and the display form of the card number.
 */
package welrevio.ir.welrevio.model

import android.widget.TextView

import androidx.media.R

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

class BankCardLittle(var id: Int?, var bank_key: String?, var bank_name: String?, var card_number: String?, var card_number_present: String?) : ItemBinder {

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // Unlike BankCardBig, the name comes straight from bank_name rather than the shared bank
        // table, and a null binder throws.
        binder!!.find<TextView>(R.id.title).setText(bank_name)
        binder.find<TextView>(welrevio.ir.welrevio.R.id.cardNumber).setText(card_number_present)
    }

    override fun getResourceId(): Int {
        return welrevio.ir.welrevio.R.layout.item_bank_card_little
    }
}
