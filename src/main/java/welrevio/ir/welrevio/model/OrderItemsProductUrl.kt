package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

/**
 * Row model for a product URL field; default_value holds the prefill and then the typed text.
 */
class OrderItemsProductUrl: ItemBinder {
    var position: Int? = null
    var name: String? = null
    var label: String? = null
    var hint: String? = null
    var default_value: String? = null
    override fun getResourceId(): Int {
        return R.layout.item_order_product_url
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView>(R.id.label)?.text = label
        binder?.find<EditText>(R.id.url)?.hint = hint
        // The field keeps its watcher in its tag; a recycled row drops the watcher of the item it
        // showed before. setText here happens before the watcher below is attached, so
        // prefilling sends no urlChanged.
        binder?.find<EditText>(R.id.url)?.apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        if(default_value != null) binder?.find<EditText>(R.id.url)?.setText(default_value.toString())
        binder?.find<EditText>(R.id.url)?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // Empty input stores "" rather than null.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                default_value = s.toString()
                (listener as EditTextListener).urlChanged(this@OrderItemsProductUrl)
            }

        }.also { binder.find<EditText>(R.id.url)?.tag = it })
    }
    interface EditTextListener {
        fun urlChanged(orderItemsProductUrl: OrderItemsProductUrl)
    }
}
