/*
 * Makes the activity's window draw under a transparent status bar, with the steps chosen by API
 * level. On 19 and 20 it sets the translucent-status flag. From 19 on it sets layout flags that
 * let content extend under the bar. From 21 on it clears the translucent flag again and colours
 * the bar transparent.
 */
package welrevio.ir.welrevio.helper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Lets the activity's content draw under a fully transparent status bar, as BlogActivity does
 * for itself.
 */
object TransparentStatusAndNavigation {

    fun set(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the translucent flag takes precedence over statusBarColor, so it is
            // cleared before the colour is set.
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            activity.window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val winParams = activity.window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Assigning the params back is what makes the window apply the changed flags.
        activity.window.attributes = winParams
    }
}
