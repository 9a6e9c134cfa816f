/*
 * Hosts five bottom-navigation tabs as fragments and routes notification payloads to the matching
 * screen. getIntentData parses the PAYLOAD extra from JSON, and setActivityContent reads that
 * payload to open order details, a notification dialog or a ticket thread, so the parse has to
 * happen first. Tab selection goes through menuSelector, which creates each tab fragment once;
 * loadFragment then detaches the current fragment and adds or reattaches the next. The home flag
 * set there decides whether back finishes the activity or returns to the first tab. A badge on
 * item 4 shows the sum of in-progress tickets and unseen notifications from SharedObjects.
 */
package welrevio.ir.welrevio.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.Fragment

import com.appizona.yehiahd.fastsave.FastSave
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.gson.Gson

import hivatec.ir.hivatectools.helper.FormatHelper

import kotlinx.android.synthetic.main.activity_main.*

import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.order.OrderDetailsActivity
import welrevio.ir.welrevio.activities.ticketing.MessagingActivity
import welrevio.ir.welrevio.dialog.DialogNotificationFragment
import welrevio.ir.welrevio.fragments.BlogFragment
import welrevio.ir.welrevio.fragments.DashboardFragment
import welrevio.ir.welrevio.fragments.FinancialFragment
import welrevio.ir.welrevio.fragments.OrderFragment
import welrevio.ir.welrevio.fragments.ProfileFragment
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Notification
import welrevio.ir.welrevio.model.Payload

open class MainActivity : NewParent() {

    /**
     * True only while the dashboard tab is selected; onBackPressed finishes the activity only
     * then.
     */
    var home:Boolean = false

    /**
     * Kept so a later zero total can hide the badge that addBadgeAt bound.
     */
    var profileBadge: Badge? = null

    private var dashboardFragment: DashboardFragment? = null
    private var financialFragment: FinancialFragment? = null
    private var orderFragment: OrderFragment? = null
    private var profileFragment: ProfileFragment? = null
    private var blogFragment: BlogFragment? = null
    /**
     * The fragment currently shown in frame_container; the next loadFragment call detaches it.
     */
    private var currentFragment: Fragment? = null

    /**
     * Parsed from the PAYLOAD extra; stays null when the activity was started without one.
     */
    var payload: Payload? = null

    var PAYMENT_SUCCESS = "done"
    var PAYMENT_FAILED = "failed"
    var PAYMENT_RESULT = "paymentResult"

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_main)
    }

    override fun setActivityContent() {
        bottom_navigation.setCurrentItem(0)

        // Routes by payload entity, and an entity matching no branch does nothing. Order and
        // ticket screens get the entity id plus notification_id. A NOTIFICATION payload builds a
        // Notification from this intent's title and message extras and hands it to the dialog as
        // JSON under NOTIFICATIONINFO.
        if (payload != null && payload!!.entity != null) {
            when {
                payload!!.entity == "ORDER"-> {
                    val intent = Intent(context, OrderDetailsActivity::class.java)
                    intent.putExtra("ORDERID", payload!!.entity_id)
                    intent.putExtra("notification_id", payload!!.notification_id)
                    startActivity(intent)
                }
                payload!!.entity == "NOTIFICATION"-> {
                    var notification = Notification()
                    notification.title = intent.getStringExtra("title")
                    notification.message = intent.getStringExtra("message")
                    notification.id = payload!!.notification_id?.toInt()

                    val bundle = Bundle()
                    bundle.putString("NOTIFICATIONINFO", Gson().toJson(notification))
                    val dialog = DialogNotificationFragment()
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager, dialog.tag)
                }
                payload!!.entity == "TICKET"-> {
                    val intent = Intent(context, MessagingActivity::class.java)
                    intent.putExtra("TICKETID", payload!!.entity_id)
                    intent.putExtra("notification_id", payload!!.notification_id)
                    startActivity(intent)
                }
            }
        }
    }

    override fun instantiateViews() {
        bottom_navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED)
        bottom_navigation.setItemHorizontalTranslationEnabled(false)
        bottom_navigation.enableAnimation(false)
        val typeface = Typeface.createFromAsset(context.assets, "fonts/shabnam_farsi.ttf")
        bottom_navigation.setTypeface(typeface)

        // A null tint list keeps each icon's own colors; every item starts at size 22, and item 2
        // is then enlarged to 31 and given a top margin.
        for (i in 0 until bottom_navigation.getItemCount()) {
            bottom_navigation.setIconTintList(i, null)
            bottom_navigation.setIconSizeAt(i, 22f, 22f)
        }
        bottom_navigation.setTextSize(10f)

        bottom_navigation.setIconSizeAt(2, 31f, 31f)
        bottom_navigation.setIconMarginTop(2, 16)

        createProfileBadge()
    }

    /**
     * Runs on every resume. Each call binds a new badge view to item 4, and a zero total hides
     * any earlier badge.
     */
    open fun createProfileBadge() {
        // Missing counts are treated as zero, so 2 in-progress tickets and no unseen-notification
        // value give a badge of 2.
        val ticketCount: Int = SharedObjects.accountOverview.in_progress_tickets ?: 0
        val notificationsCount: Int = SharedObjects.accountOverview.unseen_notification ?: 0
        val badgeCount = ticketCount + notificationsCount
        if (badgeCount > 0)
            addBadgeAt(badgeCount)
        else
            profileBadge?.hide(false)
    }

    open fun addBadgeAt(number: Int) {
        // Builds a fresh QBadgeView on the view of item 4, with the number formatted by
        // FormatHelper.toPersianNumberInt, and stores it in profileBadge in place of any earlier
        // one.
        profileBadge = QBadgeView(this).setBadgeText(FormatHelper.toPersianNumberInt(number)).setGravityOffset(12f, 2f, true)
                .setBadgeBackgroundColor(resources.getColor(R.color.negative_alert)).setShowShadow(false)
                .setBadgeGravity(Gravity.END or Gravity.TOP).setBadgeTextSize(12f, true)
                .bindTarget(bottom_navigation.getBottomNavigationItemView(4))
    }

    override fun getIntentData() {
        // Without this extra payload stays null and setActivityContent opens no detail screen.
        if (intent.getStringExtra("PAYLOAD") != null) {
            payload = Gson().fromJson(intent.getStringExtra("PAYLOAD"), Payload::class.java)
        }
    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {
        bottom_navigation.setOnNavigationItemSelectedListener { item ->
            menuSelector(item.itemId)
            true
        }
    }

    override fun refreshContent() {

    }

    /**
     * Each branch creates its fragment only on first selection and reuses it afterwards, passing a
     * one-letter tag that loadFragment looks up in the fragment manager; ids not listed change
     * nothing.
     */
    private fun menuSelector(item: Int) {
        when (item) {
            R.id.i_dashboard -> {
                if (dashboardFragment == null)
                    dashboardFragment = DashboardFragment()
                home = true
                loadFragment(dashboardFragment as DashboardFragment, "d")
            }
            R.id.i_financial -> {
                if (financialFragment == null)
                    financialFragment = FinancialFragment()
                home = false
                loadFragment(financialFragment as FinancialFragment, "f")
            }
            R.id.i_order -> {
                if (orderFragment == null)
                    orderFragment = OrderFragment()
                home = false
                loadFragment(orderFragment as OrderFragment, "o")
            }
            R.id.i_profile -> {
                if (profileFragment == null)
                    profileFragment = ProfileFragment()
                home = false
                loadFragment(profileFragment as ProfileFragment, "p")
            }
            R.id.i_blog -> {
                if (blogFragment == null)
                    blogFragment = BlogFragment()
                home = false
                loadFragment(blogFragment as BlogFragment, "b")
            }
        }
    }

    /**
     * Detaching instead of removing keeps the previous fragment in the manager so a later
     * selection can reattach it; the tag lookup picks between the first add into frame_container
     * and that reattach. commit is asynchronous, but currentFragment is updated at once so the
     * next call detaches the right fragment.
     */
    private fun loadFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        if (currentFragment != null)
            transaction.detach(currentFragment as Fragment)
        if (supportFragmentManager.findFragmentByTag(tag) == null)
            transaction.add(R.id.frame_container, fragment, tag)
        else
            transaction.attach(fragment)
        transaction.commit()
        currentFragment = fragment
    }

    /**
     * On any tab but the dashboard, back selects item 0 instead of leaving.
     */
    override fun onBackPressed() {
        if (home)
            finish()
        else
            bottom_navigation.setCurrentItem(0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 100 returns to the first tab, and 140 opens order details only when
        // FastSave's PAYRESULT flag is true. The order id is read as an Int and passed on as text,
        // so a missing extra gives "0" and a null data intent gives the text "null".
        if (resultCode == 100) {
            bottom_navigation.setCurrentItem(0)
        }

        if (resultCode == 140 && FastSave.getInstance().getBoolean("PAYRESULT")) {
            val intent = Intent(context, OrderDetailsActivity::class.java)
            intent.putExtra("ORDERID", data?.getIntExtra("ORDERID",0).toString())
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        createProfileBadge()
    }
}
