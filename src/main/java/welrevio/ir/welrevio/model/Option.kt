package welrevio.ir.welrevio.model

import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

/**
 * One choice of a selector sheet: the row shows value, and key is what gets stored when picked.
 */
class Option(var key: String, var value: String) : ItemBinder {

    override fun getResourceId(): Int {
        return R.layout.item_option
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // Only value is shown. key stays hidden and is what a pick hands back.
        binder!!.find<TextView>(R.id.title).text = value
    }
}
