// A small stand-in for QBadgeView of the QBadgeView library, written from the app's call sites.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView

/**
 * The badge is this TextView itself: white text on a rounded background, added to the target
 * FrameLayout at the chosen gravity and offset, in place of any earlier badge there.
 */
class QBadgeView(context: Context) : AppCompatTextView(context), Badge {

    private var badgeGravity = Gravity.END or Gravity.TOP
    private var offsetX = 0
    private var offsetY = 0

    init {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(dpToPx(4f), 0, dpToPx(4f), 0)
    }

    override fun setBadgeText(text: String): Badge {
        this.text = text
        return this
    }

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge {
        this.offsetX = if (isDpValue) dpToPx(offsetX) else offsetX.toInt()
        this.offsetY = if (isDpValue) dpToPx(offsetY) else offsetY.toInt()
        return this
    }

    override fun setBadgeBackgroundColor(color: Int): Badge {
        background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dpToPx(10f).toFloat()
        }
        return this
    }

    override fun setShowShadow(showShadow: Boolean): Badge {
        elevation = if (showShadow) dpToPx(2f).toFloat() else 0f
        return this
    }

    override fun setBadgeGravity(gravity: Int): Badge {
        badgeGravity = gravity
        return this
    }

    override fun setBadgeTextSize(size: Float, isSpValue: Boolean): Badge {
        setTextSize(if (isSpValue) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_PX, size)
        return this
    }

    override fun bindTarget(target: View): Badge {
        (parent as? ViewGroup)?.removeView(this)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            badgeGravity
        )
        params.setMargins(offsetX, offsetY, offsetX, offsetY)
        // one badge a target: an earlier badge on it is replaced
        val group = target as ViewGroup
        (0 until group.childCount).map(group::getChildAt).filterIsInstance<QBadgeView>().forEach(group::removeView)
        group.addView(this, params)
        return this
    }

    /**
     * animate is ignored in this stub.
     */
    override fun hide(animate: Boolean) {
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).toInt()
}
