package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.MaskTextWatcher

class OrderItemsText : ItemBinder {
    override fun getResourceId() = R.layout.item_order_text
    var default_value: String? = null
    var mask: String? = null
    var name: String? = null
    var hint: String? = null
    var label: String? = null
    var position: Int ?= null
    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        // The field keeps its change watcher in its tag and its mask watcher in the tag keyed by
        // its id; a recycled row drops both watchers of the item it showed before, so typing
        // reaches only this item and only this item's mask shapes the text.
        holder?.find<EditText>(R.id.content)?.apply {
            (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
            (getTag(R.id.content) as? TextWatcher)?.let { removeTextChangedListener(it) }
        }

        holder?.find<TextView>(R.id.label)?.apply {
            text = label
        }
        holder?.find<EditText>(R.id.content)?.apply {
            hint = this@OrderItemsText.hint
        }
        default_value?.let {
            holder?.find<EditText>(R.id.content)?.apply {
                setText(default_value)
            }
        }
        holder?.find<EditText>(R.id.content)?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Typed text is written back into default_value, so a rebind restores what the
                    // user entered instead of the original default.
                    this@OrderItemsText.default_value = s.toString()
                    (listener as EditTextListener).textChanged(this@OrderItemsText)
                }

            }.also { tag = it })
        }
        // The mask watcher is added after the change watcher on the same field.
        mask?.let {
            holder?.itemView?.findViewById<EditText>(R.id.content)!!.addTextChangedListener(
                MaskTextWatcher(holder.itemView.findViewById<EditText>(R.id.content), it)
                    .also { watcher -> holder.itemView.findViewById<EditText>(R.id.content).setTag(R.id.content, watcher) }
            )
        }

    }
    interface EditTextListener {
        fun textChanged(obj:OrderItemsText)
    }
}
