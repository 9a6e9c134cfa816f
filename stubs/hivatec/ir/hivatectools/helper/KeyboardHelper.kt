// A small stand-in for KeyboardHelper of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Soft keyboard control.
 */
object KeyboardHelper {

    /** Hides the soft keyboard of the activity's window; the callers pass an activity. */
    @JvmStatic
    fun CloseKeyBorad(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((context as Activity).window.decorView.windowToken, 0)
    }
}
