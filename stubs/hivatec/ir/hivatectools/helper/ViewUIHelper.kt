// A small stand-in for ViewUIHelper of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

import kotlin.math.roundToInt

/**
 * View size conversions, using the screen density of [G.context].
 */
object ViewUIHelper {

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * G.context.resources.displayMetrics.density).roundToInt()
}
