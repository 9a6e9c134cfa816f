/*
 * Binds one receipt line into the order-details layout, showing its label and value_present text.
 * A null field blanks its view, so a recycled row keeps no earlier text.
 */
package welrevio.ir.welrevio.model

import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class Receipt : ItemBinder {
    override fun getResourceId()= R.layout.item_order_details

    var value_present: String ?= null
    var name: String? = null
    var label: String? = null
    var value: Long ?= null
    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {

        holder?.find<TextView>(R.id.label)?.apply {
            text = label
        }
        holder?.find<TextView>(R.id.present)?.apply {
            text = value_present
        }
    }
}
