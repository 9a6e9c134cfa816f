/*
 * An account form row with a switch and username and password fields. Binding sets the three
 * labels, then wires the switch and both fields back to this model. The switch shows or hides the
 * credential layout and stores its state in default_value, and each text change copies the field
 * text into userName or password. After each such change the listener is told, so it must
 * implement both ClickedListener and EditTextListener; the casts run only when an event fires.
 */
package welrevio.ir.welrevio.model

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class OrderItemsAccountInfo : ItemBinder {
    override fun getResourceId(): Int {
        return R.layout.item_order_account_info
    }

    var label: String? = null
    /**
     * Updated with the switch's checked state each time it toggles.
     */
    var default_value: Boolean? = null
    var name_username: String? = null
    var name_password: String? = null
    /**
     * userName and password hold the latest field text, rewritten on every text change.
     */
    var userName: String? = null
    var password: String? = null
    var label_username: String? = null
    var label_password: String? = null
    var position: Int? = null

    interface ClickedListener {
        fun switchClicked(orderItemsAccountInfo: OrderItemsAccountInfo)
    }

    interface EditTextListener {
        fun userNameChanged(orderItemsAccountInfo: OrderItemsAccountInfo)
        fun passwordChanged(orderItemsAccountInfo: OrderItemsAccountInfo)
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView>(R.id.label)?.setText(label)
        binder?.find<TextView>(R.id.userNameLabel)?.setText(label_username)
        binder?.find<TextView>(R.id.passwordLabel)?.setText(label_password)
        // The switch listener is set again on each bind, which replaces the one left by an earlier
        // item on a recycled holder, so toggles update only this model.
        binder!!.find<SwitchCompat>(R.id.accountSwitch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        // Checked shows the account layout; unchecked sets it to GONE, so it takes
                        // no space and the row shrinks while the switch is off.
                        binder.itemView.findViewById<ConstraintLayout>(R.id.accountInfoLayout).visibility =
                            View.VISIBLE
                    } else {
                        binder.itemView.findViewById<ConstraintLayout>(R.id.accountInfoLayout).visibility =
                            View.GONE
                    }
                    // The state is stored before the listener call, so switchClicked already sees
                    // the new value.
                    this@OrderItemsAccountInfo.default_value = isChecked
                    (listener as ClickedListener).switchClicked(this@OrderItemsAccountInfo)
                }

            })

        // Each field keeps its watcher in its tag; a recycled holder drops the watcher of the item
        // it showed before, so edits reach only this item.
        binder.find<TextView>(R.id.userName).apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        binder.find<TextView>(R.id.password).apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
        binder.find<TextView>(R.id.userName)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // s is the whole current text, so typing "ab" ends with userName "ab" after
                    // two userNameChanged calls, one per keystroke.
                    this@OrderItemsAccountInfo.userName = s.toString()
                    (listener as EditTextListener).userNameChanged(this@OrderItemsAccountInfo)
                }

            }.also { binder.find<TextView>(R.id.userName).tag = it })
        binder.find<TextView>(R.id.password)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // As with the username field, the full text replaces password before
                    // passwordChanged runs.
                    this@OrderItemsAccountInfo.password = s.toString()
                    (listener as EditTextListener).passwordChanged(this@OrderItemsAccountInfo)

                }

            }.also { binder.find<TextView>(R.id.password).tag = it })
    }

}
