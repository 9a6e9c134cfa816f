package welrevio.ir.welrevio.helper

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Groups the digits of edit by thousands while typing, for example 1500000 becomes 1,500,000.
 * Readers strip the commas again.
 */
class CurrencyTextWatcher(private val edit: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The text is rebuilt from its digits alone, so commas typed or pasted by hand are dropped
        // and regrouped.
        val digits = edit.text.filter { it.isDigit() }
        val grouped = digits.reversed().chunked(3).joinToString(",").reversed()
        // Setting the same text again is skipped, which ends the call that setText causes.
        if (grouped != edit.text.toString()) {
            edit.setText(grouped)
            // The caret jumps to the end after every rewrite.
            edit.setSelection(edit.text.length)
        }
    }
}
