/*
 * Shows a three-page welcome slider and then hands off to the phone-entry screen.
 * setActivityContent fills the layouts array that the dot row, the pager adapter and the page
 * listener all read, so it has to run before any of them. Each page change rebuilds the dot row
 * and sets the button visibility. The next button moves forward one page at a time and launches
 * the home screen from the last page. launchHomeScreen clears the first-launch flag in
 * PrefManager, so the first-launch check in setActivityContent sends later launches straight to
 * the home screen.
 */
package welrevio.ir.welrevio.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import hivatec.ir.hivatectools.activityHelpers.ParentActivity

import kotlinx.android.synthetic.main.activity_intro.*

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.registration.GetPhoneActivity
import welrevio.ir.welrevio.helper.PrefManager

class IntroActivity : ParentActivity() {

    /**
     * Resource ids of the slides in display order; null until setActivityContent fills it, and
     * read with !! everywhere else, so nothing may touch it earlier.
     */
    private var layouts: IntArray? = null
    private var prefManager: PrefManager? = null

    private var myViewPagerAdapter: MyViewPagerAdapter? = null
    /**
     * One dot per slide, rebuilt from scratch by addBottomDots on setup and on every page change.
     */
    private lateinit var dots: Array<TextView?>

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_intro)
    }

    override fun setActivityContent() {
        prefManager = PrefManager(this)
        // Checking for first time launch
        if (!prefManager!!.isFirstTimeLaunch) {
            launchHomeScreen()
            finish()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the layout extend under the status bar, pairing with the transparent status bar
            // color set in changeStatusBarColor.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // layouts of all welcome sliders
        layouts = intArrayOf(R.layout.intro_screen_1, R.layout.intro_screen_2, R.layout.intro_screen_3)

        // adding bottom dots
        addBottomDots(0)

        // making notification bar transparent
        changeStatusBarColor()

        myViewPagerAdapter = MyViewPagerAdapter()
        view_pager.adapter = myViewPagerAdapter
        view_pager.addOnPageChangeListener(viewPagerPageChangeListener)
    }

    override fun setViewListeners() {
        btn_dashboard.setOnClickListener {
            launchHomeScreen()
        }

        btn_next.setOnClickListener {
            // checking for last page
            // if last page home screen will be launched
            val current = getItem(1)
            // getItem(1) is the index after the current page; with three slides on page 2 it
            // yields 3, which fails this check and launches the home screen instead of paging past
            // the end.
            if (current < layouts!!.size) {
                // move to next screen
                view_pager.currentItem = current
            } else {
                launchHomeScreen()
            }
        }
    }

    override fun instantiateViews() {

    }

    override fun prepareToolbar() {
    }

    override fun getIntentData() {

    }

    override fun refreshContent() {

    }

    /**
     * Every dot first gets the inactive color at index currentPage, then the dot at currentPage
     * gets the active color at the same index, so both color arrays need at least as many entries
     * as there are slides. For page 1, all three dots take colorsInactive[1] and the middle one
     * then takes colorsActive[1].
     */
    private fun addBottomDots(currentPage: Int) {
        dots = arrayOfNulls<TextView>(layouts!!.size)

        val colorsActive = resources.getIntArray(R.array.array_dot_active)
        val colorsInactive = resources.getIntArray(R.array.array_dot_inactive)

        // Clearing first keeps the row from gaining another full set of dots on each page change.
        layoutDots.removeAllViews()
        for (i in dots.indices) {
            dots[i] = TextView(this)
            // From API level N the single-argument fromHtml is deprecated, so the overload with a
            // mode flag is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dots[i]!!.text = Html.fromHtml("&#8226;",Html.FROM_HTML_MODE_LEGACY)
            } else {
                dots[i]!!.text = Html.fromHtml("&#8226;")
            }

            dots[i]!!.textSize = 45F
            dots[i]!!.setTextColor(colorsInactive[currentPage])
            layoutDots.addView(dots[i])
        }

        if (dots.isNotEmpty())
            dots[currentPage]!!.setTextColor(colorsActive[currentPage])
    }

    private fun getItem(i: Int): Int {
        return view_pager.currentItem + i
    }

    private fun launchHomeScreen() {
        prefManager!!.isFirstTimeLaunch = false
        startActivity(Intent(context, GetPhoneActivity::class.java))
        finish()
    }

    //	viewpager change listener
    private var viewPagerPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {

        // Index size - 1 is the last slide, e.g. 2 of 3; there the next button is hidden.
        override fun onPageSelected(position: Int) {
            addBottomDots(position)

            // showing or hiding the next button
            if (position == layouts!!.size - 1) {
                // last page. hide the next button
                btn_next.visibility = View.GONE
                btn_dashboard.visibility = View.VISIBLE
            } else {
                // still pages are left
                btn_next.visibility = View.VISIBLE
                btn_dashboard.visibility = View.VISIBLE
            }
        }

        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

        }

        override fun onPageScrollStateChanged(arg0: Int) {

        }
    }

    /**
     * Making notification bar transparent
     */
    private fun changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * View pager adapter
     */
    inner class MyViewPagerAdapter : PagerAdapter() {
        private var layoutInflater: LayoutInflater? = null

        /**
         * Inflates the slide for position without attaching it, adds it to the container itself,
         * and returns the view as its own key, which isViewFromObject matches by identity and
         * destroyItem casts back to remove.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = layoutInflater!!.inflate(layouts!![position], container, false)
            container.addView(view)

            return view
        }

        override fun getCount(): Int {
            return layouts!!.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }


        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val view = `object` as View
            container.removeView(view)
        }
    }
}
