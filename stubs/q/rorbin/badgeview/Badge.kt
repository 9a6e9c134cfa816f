// A small stand-in for Badge of the QBadgeView library, written from the app's call sites.
package q.rorbin.badgeview

import android.view.View

/**
 * A small count badge drawn over a target view; every setter returns the badge for chaining.
 */
interface Badge {

    fun setBadgeText(text: String): Badge

    /** Distance from the target's edges named by the gravity, in dp when [isDpValue], else in pixels. */
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge

    fun setBadgeBackgroundColor(color: Int): Badge

    fun setShowShadow(showShadow: Boolean): Badge

    /** A Gravity value, for example `Gravity.END or Gravity.TOP`. */
    fun setBadgeGravity(gravity: Int): Badge

    fun setBadgeTextSize(size: Float, isSpValue: Boolean): Badge

    /** Shows the badge over [target], which must be a FrameLayout (such as a bottom navigation item). */
    fun bindTarget(target: View): Badge

    /** Takes the badge off its target; [animate] is not drawn here. */
    fun hide(animate: Boolean)
}
