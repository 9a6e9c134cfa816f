/*
 * Binds one checkbox row of an order form. It shows label and value, sets the box from checked,
 * and colors the value text green when checked and black otherwise. Toggling the box stores the
 * new state back in checked and reports this item to the listener, which must implement
 * CheckBoxListener.
 */
package welrevio.ir.welrevio.model

import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsCheckBox: ItemBinder {
    var position: Int? = null
    var name: String? = null
    var value: String? = null
    var label: String? = null
    var checked: Boolean? = null

    override fun getResourceId(): Int {
        return R.layout.item_order_check_box
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView>(R.id.label)?.text = this.label
        binder?.find<TextView>(R.id.checkBoxValue)?.text = this.value
        // The listener of the item a recycled row showed before is dropped first, so setting this
        // item's state does not write into that item. checked must be set before binding, or the
        // !! throws.
        binder?.find<CheckBox>(R.id.checkbox)?.setOnCheckedChangeListener(null)
        binder?.find<CheckBox>(R.id.checkbox)?.isChecked = this.checked!!
        // The color is chosen once per bind from checked. For example, checked = true gives Green
        // and false gives Black.
        if(checked as Boolean)
            binder?.find<TextView>(R.id.checkBoxValue)?.setTextColor(ContextCompat.getColor(binder.context, R.color.Green))
        else
            binder?.find<TextView>(R.id.checkBoxValue)?.setTextColor(ContextCompat.getColor(binder.context, R.color.Black))
        binder?.find<CheckBox>(R.id.checkbox)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // The model is updated before the callback, so checkedClicked reads the new state
                // from the item it receives. A listener that is not a CheckBoxListener makes the
                // cast throw on the first toggle.
                checked = isChecked
                (listener as CheckBoxListener).checkedClicked(this@OrderItemsCheckBox)
            }

        })

    }
    /**
     * The item itself is passed, so the receiver can read position, name, value and checked
     * straight from it.
     */
    interface CheckBoxListener {
        fun checkedClicked(orderItemsCheckBox: OrderItemsCheckBox)
    }

}
