/*
 * Binds the protection row of an order form. A switch keeps its state in with_protection.checked,
 * and a code field keeps its text in protection_code.default_value. The code layout is shown only
 * while the switch is on. User toggles update the model, notify the listener as a ClickedListener,
 * and fade the layout in or out over 300 ms. Each edit of the code is stored and reported through
 * EditTextListener, so the listener must implement both interfaces.
 */
package welrevio.ir.welrevio.model

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsProtectionCode: ItemBinder {
   var position: Int? = null
   var with_protection: With_protection? = null
   var protection_code: Protection_code? = null

   override fun getResourceId(): Int {
      return R.layout.item_order_protection_code
   }

   override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
      binder?.find<TextView>(R.id.label)?.text = with_protection?.label
      binder?.find<TextView>(R.id.protectionLabel)?.text = protection_code?.label
      binder?.find<EditText>(R.id.protectionCode)?.hint = protection_code?.hint
      // A recycled row drops the listeners of the item it showed before (the code field keeps its
      // watcher in its tag), then shows this item's protection state.
      binder?.find<EditText>(R.id.protectionCode)?.apply { (tag as? TextWatcher)?.let { removeTextChangedListener(it) } }
      binder?.find<SwitchCompat>(R.id.protectionSwitch)?.setOnCheckedChangeListener(null)
      // A null with_protection or a null checked reads as off.
      binder?.find<SwitchCompat>(R.id.protectionSwitch)?.isChecked = with_protection?.checked == true
      binder?.find<ConstraintLayout>(R.id.protectionCodeLayout)?.apply {
         // Visibility and alpha are set together without animation, so a rebind shows the state at
         // once. The toggle animations start from these values.
         visibility = if (with_protection?.checked == true) View.VISIBLE else View.GONE
         alpha = if (with_protection?.checked == true) 1f else 0f
      }
      // The code is prefilled before its watcher is attached below, so prefilling sends no
      // protectionCodeChanged.
      if(protection_code?.default_value != null) binder?.find<EditText>(R.id.protectionCode)?.setText(protection_code!!.default_value)
         // Only user toggles reach this listener; the initial state is set above without it.
         binder!!.find<SwitchCompat>(R.id.protectionSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
               // The model is updated before the listener is called, so switchClicked sees the new
               // state.
               with_protection?.checked = isChecked
               (listener as ClickedListener).switchClicked(this@OrderItemsProtectionCode)
               if(isChecked) {
                  // When fading in, the layout becomes visible as the animation starts. Alpha then
                  // rises from its current value to 1 over 300 ms, for example from 0 after a bind
                  // in the off state.
                  binder.find<ConstraintLayout>(R.id.protectionCodeLayout).animate().alpha(1f)
                    .setDuration(300L).setListener(object : AnimatorListenerAdapter(){
                     override fun onAnimationStart(animation: Animator?) {
                        super.onAnimationStart(animation)
                        binder.find<ConstraintLayout>(R.id.protectionCodeLayout).visibility = View.VISIBLE
                     }
                    })
               }else{
                  // When fading out, GONE is set only when the animation ends. The layout keeps
                  // its space while alpha falls to 0 and collapses afterward.
                  binder.find<ConstraintLayout>(R.id.protectionCodeLayout).animate().alpha(0f)
                    .setDuration(300L).setListener(object : AnimatorListenerAdapter(){
                      override fun onAnimationEnd(animation: Animator) {
                         super.onAnimationEnd(animation)
                         binder.find<ConstraintLayout>(R.id.protectionCodeLayout).visibility = View.GONE
                      }
                    })
               }
            }

         })
      // binder is known to be non-null here because of the earlier !!, so the watcher is always
      // attached.
      binder.find<EditText>(R.id.protectionCode)?.addTextChangedListener(object : TextWatcher{
         override fun afterTextChanged(p0: Editable?) {}

         override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

         override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // If protection_code is null the text is not stored, but protectionCodeChanged still
            // fires.
            protection_code?.default_value = s.toString()
            (listener as EditTextListener).protectionCodeChanged(this@OrderItemsProtectionCode)
         }

      }.also { binder.find<EditText>(R.id.protectionCode).tag = it })
   }

   /**
    * The item passed in carries the current code in protection_code.default_value.
    */
   interface EditTextListener {
      fun protectionCodeChanged(orderItemsProtectionCode: OrderItemsProtectionCode)
   }
   /**
    * This is called only on user toggles, after with_protection.checked already holds the new
    * state.
    */
   interface ClickedListener {
      fun switchClicked(orderItemsProtectionCode: OrderItemsProtectionCode)
   }
}
