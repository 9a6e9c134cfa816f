package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

/**
 * Row model for a multi-line text field; desc starts as the prefill and then tracks what the user
 * types.
 */
class OrderItemsDescNoAttach : ItemBinder {
    var position: Int? = null
    var name: String? = null
    var label: String? = null
    var hint: String? = null
    var desc: String? = null

    override fun getResourceId(): Int {
        return R.layout.item_order_user_desc
    }

    /**
     * The order matters: drop the old watcher, then prefill, then add the new watcher, so setText
     * does not report the prefill as a change.
     */
    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder!!.find<TextView>(R.id.label).text = label
        binder.find<EditText>(R.id.desc).hint = hint
        // The field keeps its watcher in its tag; a recycled row drops the watcher of the item it
        // showed before, so neither the prefill nor typing writes into that item.
        binder.find<EditText>(R.id.desc).apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        if (desc != null) binder.find<EditText>(R.id.desc).setText(desc)
        binder.find<EditText>(R.id.desc).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke overwrites desc and then notifies. listener must be an
                // EditTextListener, or this cast throws.
                desc = s.toString()
                (listener as EditTextListener).descChanged(this@OrderItemsDescNoAttach)
            }
        }.also { binder.find<EditText>(R.id.desc).tag = it })
    }

    /**
     * Called on each change with the item itself, so the host reads the new desc straight from it.
     */
    interface EditTextListener {
        fun descChanged(orderItemsDescNoAttach: OrderItemsDescNoAttach)
    }
}
