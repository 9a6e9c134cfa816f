/*
 * Binds one select-type order field into a row. It shows the field's label and the option text
 * that its default value points to. Tapping that text hands the whole item to the listener.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class OrderItemsSelect : ItemBinder {
    var default_value: String? = null
    var name: String? = null
    var hint: String? = null
    var options: Map<String, String>? = null
    var label: String? = null
    var position: Int ?= null
    override fun getResourceId() = R.layout.item_order_select
    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {

        holder?.find<TextView>(R.id.label)?.apply {
            text = label
        }
        holder?.find<TextView>(R.id.optionSelection)?.apply {
            // The display text is looked up by the stored key. A null default_value becomes the
            // key "null", and options must be set before binding.
            text = options!![default_value.toString()]
        }

        holder?.find<TextView>(R.id.optionSelection)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (listener as ClickListener).optionSelector(this@OrderItemsSelect)
                }
            })
        }

    }

    /**
     * The listener passed to bindToHolder must implement this interface, since the click casts it.
     * The caller gets this item back to pick an option.
     */
    interface ClickListener {
        fun optionSelector(obj: OrderItemsSelect)
    }
}
