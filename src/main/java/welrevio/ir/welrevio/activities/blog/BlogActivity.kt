/*
 * Blog screen with a collapsing app bar drawn under a transparent status bar. setActivityContent
 * makes the toolbar the action bar with back navigation, applies the status-bar transparency, and
 * sets a custom font for the collapsed title. It also listens to app bar offsets so that a fixed
 * title shows in a separate TextView only while the bar is fully collapsed. The two private
 * helpers adjust window flags according to the device's API level.
 */
package welrevio.ir.welrevio.activities.blog

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import hivatec.ir.hivatectools.activityHelpers.ParentActivity

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.Blog

class BlogActivity : ParentActivity() {
    var blogInf: Blog? = null
    override fun getIntentData() {

    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_blog)
    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {

    }

    override fun refreshContent() {

    }

    override fun prepareToolbar() {

    }

    override fun setActivityContent() {
        setSupportActionBar(findViewById<Toolbar>(R.id.mainToolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        findViewById<Toolbar>(R.id.mainToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        transparentStatusAndNavigation()
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).collapsedTitleGravity = Gravity.CENTER
        val typeface = Typeface.createFromAsset(context.assets, "fonts/shabnam_farsi.ttf")
        findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).collapsedTitleTypeface = typeface

        // The anonymous listener keeps its own isShow and scrollRange state across callbacks.
        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var isShow = true
            var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // -1 marks the range as unread. It is read lazily on the first callback, once the
                // layout has been measured, and then cached.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                // verticalOffset runs from 0 when expanded down to -scrollRange when collapsed.
                // For example, with a range of 300 and an offset of -300 the sum is 0, so the bar
                // counts as fully collapsed.
                if (scrollRange + verticalOffset == 0) {
                    findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = ""
                    findViewById<TextView>(R.id.toolbarTitle).text = "بلاگ"
                    isShow = true
                } else if (isShow) {
                    findViewById<TextView>(R.id.toolbarTitle).text = ""
                    findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = " "
                    isShow = false
                }
            }
        })
    }

    private fun transparentStatusAndNavigation() {
        //make full transparent statusBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // These layout flags let the content extend underneath the status bar on every version
            // from KitKat up.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the translucent flag here lets the explicit transparent statusBarColor take
            // effect instead.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setWindowFlag(bits: Int, on: Boolean) {
        val winParams = window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            // ANDing with the inverted bits clears only those bits. For example, flags 0b1010 with
            // bits 0b0010 become 0b1000.
            winParams.flags = winParams.flags and bits.inv()
        }
        // The attributes must be reassigned for the changed flags to be applied to the window.
        window.attributes = winParams
    }

}
