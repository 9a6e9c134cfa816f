/*
 * A birth date row whose binding attaches a MaskTextWatcher to the date field with the pattern
 * ####/##/##; the row holds no state of its own.
 */
package welrevio.ir.welrevio.model

import android.widget.EditText

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.MaskTextWatcher

class OrderItemsBirth : ItemBinder {
    override fun getResourceId(): Int {
        return R.layout.item_order_birth_cart_country
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder!!.find<EditText>(R.id.birthDate).addTextChangedListener(
            MaskTextWatcher(
                binder.itemView.findViewById<EditText>(R.id.birthDate), "####/##/##"
            ))

    }

}
