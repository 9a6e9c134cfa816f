/*
 * Binds the initial-balance row, which has an amount field and a currency selector, each with its
 * own label. Taps on the selector go to the listener as a ClickListener. Each edit of the amount
 * is written into amount.default_value and reported as an AmountListener, so the one listener
 * object must implement both interfaces.
 */
package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsInitialBalance: ItemBinder {
    var currency: Currency? = null
    var amount: Amount? = null
    var position: Int? = null
    override fun getResourceId(): Int {
        return R.layout.item_order_initial_balance
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // The stored amount serves both as the hint and, further down, as the prefilled text.
        binder!!.find<EditText>(R.id.initialBalance).hint = amount?.default_value
        // The shown currency is the entry of currency.options looked up by currency.default_value.
        // currency and its options must be non-null, or the !! throws.
        binder.find<TextView>(R.id.currencySelection).text = currency?.options!![currency!!.default_value]
        binder.find<TextView>(R.id.currencySelection).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                (listener as ClickListener).currencySelector(this@OrderItemsInitialBalance)
            }
        })
        // The field keeps its watcher in its tag; a recycled row drops the watcher of the item it
        // showed before. setText fires the watcher only if the watcher is already attached; it is
        // added below, so prefilling sends no amountChanged.
        binder.find<EditText>(R.id.initialBalance).apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        // When amount or its default_value is null, the field's text is left unchanged and only
        // the hint is set.
        if(amount?.default_value != null) binder.find<EditText>(R.id.initialBalance).setText(amount!!.default_value)
        binder.itemView.findViewById<TextView>(R.id.currencySelectionTxt).text = currency?.label
        binder.itemView.findViewById<TextView>(R.id.initialBalanceTxt).text = amount?.label
        binder.find<EditText>(R.id.initialBalance).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // If amount is null the edit is not stored, but amountChanged still fires.
                amount?.default_value = s.toString()
                (listener as AmountListener).amountChanged(this@OrderItemsInitialBalance)
            }
        }.also { binder.find<EditText>(R.id.initialBalance).tag = it })
    }
    /**
     * This receives the item after amount.default_value already holds the typed text.
     */
    interface AmountListener {
        fun amountChanged(orderItemsInitialBalance: OrderItemsInitialBalance)
    }
    /**
     * This is called on each tap of the currency selector and receives this item.
     */
    interface ClickListener {
            fun currencySelector(orderItemsInitialBalance: OrderItemsInitialBalance)
    }
}
