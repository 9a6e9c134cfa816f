/*
 * Binds an email input row. The hint and label come from the item, any stored default_value is
 * prefilled, and a watcher copies every edit into default_value and reports the item through
 * EditTextListener. default_value therefore holds both the initial text and the field's current
 * content.
 */
package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsEmail: ItemBinder {
    var position: Int? = null
    var name: String? = null
    var label: String? = null
    var hint: String? = null
    var default_value: String? = null
    override fun getResourceId(): Int {
        return R.layout.item_order_user_email
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder!!.find<EditText>(R.id.email).hint = hint
        binder.find<TextView>(R.id.label).text = label
        // The field keeps its watcher in its tag; a recycled row drops the watcher of the item it
        // showed before, so neither the prefill nor typing writes into that item.
        binder.find<EditText>(R.id.email).apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        // When default_value is null, setText is skipped and the field's text is left as it is.
        if(default_value != null) binder.find<EditText>(R.id.email).setText(default_value)
        binder.find<EditText>(R.id.email).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs on every change, so the listener sees each intermediate value. For
                // example, typing "ab" reports "a" and then "ab".
                default_value = s.toString()
                (listener as EditTextListener).emailChanged(this@OrderItemsEmail)
            }

        }.also { binder.find<EditText>(R.id.email).tag = it })
    }
    /**
     * The listener passed to bindToHolder must implement this interface, or the cast in
     * onTextChanged throws.
     */
    interface EditTextListener {
        fun emailChanged(orderItemsEmail: OrderItemsEmail)
    }
}
