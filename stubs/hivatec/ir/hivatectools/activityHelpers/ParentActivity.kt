// A small stand-in for ParentActivity of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.activityHelpers

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Base screen: onCreate runs the hooks in a fixed order, so the content view exists before any view
 * access, intent data is read before views and content, and listeners are set before the content
 * (which may select a tab and rely on its listener).
 */
abstract class ParentActivity : AppCompatActivity() {

    /** The activity itself; a getter, so constructing the class needs no Context. */
    val context: AppCompatActivity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewActivity()
        getIntentData()
        instantiateViews()
        prepareToolbar()
        setViewListeners()
        setActivityContent()
    }

    abstract fun setContentViewActivity()

    abstract fun getIntentData()

    abstract fun instantiateViews()

    abstract fun prepareToolbar()

    abstract fun setViewListeners()

    abstract fun setActivityContent()

    abstract fun refreshContent()
}
