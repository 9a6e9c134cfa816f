package welrevio.ir.welrevio.helper

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Shapes the digits typed into edit by mask: each '#' takes one digit and any other character is
 * put in as it is, for example "####/##/##" turns 14020115 into 1402/01/15. Text already in shape
 * is left alone, so the watcher does not loop on its own rewrite; while a watcher rewrites the
 * text, any other mask watcher stands by.
 */
class MaskTextWatcher(private val edit: EditText, private val mask: String) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The flag is shared by every instance, so the afterTextChanged that setText triggers
        // (here or in another mask field) returns at once.
        if (shaping) return
        val digits = edit.text.filter { it.isDigit() }
        val shaped = StringBuilder()
        var next = 0
        for (c in mask) {
            // Stops as soon as the digits run out. So 14020 becomes 1402/0, and 1402 gets no
            // trailing '/'. Digits beyond the mask are dropped.
            if (next == digits.length) break
            if (c == '#') shaped.append(digits[next++]) else shaped.append(c)
        }
        if (shaped.toString() != edit.text.toString()) {
            shaping = true
            edit.setText(shaped)
            edit.setSelection(edit.text.length)
            shaping = false
        }
    }

    companion object {
        private var shaping = false
    }
}
