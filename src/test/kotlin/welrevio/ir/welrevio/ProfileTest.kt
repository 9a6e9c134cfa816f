/*
 * Runs the dashboard, identity documents, profile, e-mail, phone, blog and settings screens under
 * Robolectric against a test server started anew for each test instance. Most tests sign up with
 * openDashboard and move between tabs by clicking the bottom navigation's item views, then find
 * the tab's fragment or dialog in MainActivity's fragment manager. Server state is checked through
 * ApiHelper's interface, and through the server helpers approveIdentity and lastCode. Screens
 * started for a result (identity steps, crop, gallery) are given their results by hand, in the
 * order the host would deliver them. The FdImageDecoder shadow at the end is used only by the
 * identity test.
 */
package welrevio.ir.welrevio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowToast
import q.rorbin.badgeview.QBadgeView
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.blog.BlogWebviewActivity
import welrevio.ir.welrevio.activities.order.OrdersActivity
import welrevio.ir.welrevio.activities.profile.SettingActivity
import welrevio.ir.welrevio.activities.ticketing.TicketsActivity
import welrevio.ir.welrevio.dialog.DialogBankSelectorFragment
import welrevio.ir.welrevio.dialog.DialogEmailFragment
import welrevio.ir.welrevio.dialog.DialogPhoneFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Blog
import welrevio.ir.welrevio.webservice.ApiHelper
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream

/** J06, J16-J19, J22, J23: dashboard, identity documents, profile and bank details, e-mail, phone, blog and settings. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val server = startServer()
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * A getter, so every use reads ApiHelper.myApiInterface anew, unlike OrdersTest, which reads
     * it once.
     */
    private val api get() = ApiHelper.myApiInterface

    @After fun stop() = server.stop()

    @Test
    fun dashboardShowsPricesOverviewAndBadge() {
        storedSession(server, "09120000601")
        // Opens one ticket before the dashboard loads, so the in-progress ticket count reads 1.
        api.sendTicket(SharedObjects.accept, "1.0", SharedObjects.token, 1, "پرداخت", "سلام").execute()
        launch(launcherIntent())
        val main = followNext() as MainActivity
        assertTrue(visibleTexts(main).containsAll(listOf("دلار نقدی", " 58,200 تومان", "ناقص است")))
        assertEquals("1", main.findViewById<TextView>(R.id.inProgressTickets).text.toString())
        // Each currency tap replaces the card's price label. The Euro check also makes sure the
        // dollar label is gone.
        click(main, R.id.euroLayout)
        assertTrue(visibleTexts(main).contains("یورو نقدی") && !visibleTexts(main).contains("دلار نقدی"))
        click(main, R.id.pound)
        assertTrue(visibleTexts(main).contains("پوند نقدی"))
        // the welcome notification is unseen and one ticket is open
        val nav = main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation)
        // Item 4 is the profile tab. Its badge view is looked up among the item's children, and
        // single() fails unless there is exactly one.
        val profileItem = nav.getBottomNavigationItemView(4)
        assertEquals("۲", (0 until profileItem.childCount).map(profileItem::getChildAt).filterIsInstance<QBadgeView>().single().text.toString())
        // Each tap starts a screen that is never launched. nextStartedActivity takes it off the
        // queue, so every loop pass sees only its own intent.
        for ((item, screen) in listOf(R.id.inProgressOrdersLayout to OrdersActivity::class, R.id.inProgressTicketsLayout to TicketsActivity::class,
                R.id.sumOrdersLayout to OrdersActivity::class)) {
            click(main, item)
            assertEquals(screen.java.name, app.nextStartedActivity.component!!.className)
        }
        // The deposit total switches tabs instead of starting a screen. Back then has to bring the
        // verification layout into view again before it can be tapped.
        click(main, R.id.sumDepositLayout)
        assertEquals(R.id.i_financial, nav.selectedItemId)
        main.onBackPressed()
        awaitOnMain { main.findViewById<View>(R.id.verificationStatusLayout) != null }
        click(main, R.id.verificationStatusLayout)
        assertEquals(R.id.i_profile, nav.selectedItemId)
    }

    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun identityDocumentsGoToServerForReview() {
        val main = openDashboard(server, "09120000602")
        val info = openIdentityForm(main)
        // All three fields are filled. identityFormRefusesAnEmptyField leaves out the third.
        fill(info, R.id.nameAndFamily to "علی رضایی", R.id.nationalCode to "0012345678", R.id.phone to "02188776655")
        click(info, R.id.nextStep)
        val docs = followNext()
        pickImage(docs, R.id.idCardBtn)
        pickImage(docs, R.id.faceBtn)
        click(docs, R.id.nextStep)
        val summary = followNext()
        assertTrue(visibleTexts(summary).containsAll(listOf("علی رضایی", "0012345678", "02188776655")))
        click(summary, R.id.nextStep)
        val result = followNext()
        click(result, R.id.dashboardBtn)
        // each screen hands its result to the one that started it, as the host would
        var child = result
        // Results pass from the last screen back to main: result to summary, summary to docs, docs
        // to info, info to main.
        for (parent in listOf(summary, docs, info, main)) {
            shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
            child = parent
        }
        assertTrue(listOf(result, summary, docs, info).all { it.isFinishing })
        assertEquals(R.id.i_dashboard, main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).selectedItemId)
        // After the submission the server reports the account as waiting for verification.
        assertTrue(api.getAccountOverview(SharedObjects.accept, "1.0", SharedObjects.token, "account_overview")
            .execute().body()!!.account_overview!!.waiting_for_verification!!)
        server.approveIdentity("09120000602") // throws unless the server holds the submission
    }

    @Test
    fun identityFormRefusesAnEmptyField() {
        val info = openIdentityForm(openDashboard(server, "09120000603"))
        fill(info, R.id.nameAndFamily to "علی رضایی", R.id.nationalCode to "0012345678")
        click(info, R.id.nextStep)
        assertEquals("لطفا تمامی فیلدها را تکمیل نمایید.", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun bankDetailsAreSavedAndShownAgain() {
        val main = openDashboard(server, "09120000604")
        var profile = openProfile(main)
        // the mobile is verified at registration; e-mail, documents and cards are not yet
        assertEquals(listOf(false, true, false, false), listOf(R.id.mailStatus, R.id.phoneStatus, R.id.documentStatus, R.id.cardStatus).map { ticked(profile, it) })
        click(profile, R.id.bankCardLayout)
        val sheet = dialog<DialogBankSelectorFragment>(main)
        // The typed prefix filters the bank list down to the two names asserted next. The second
        // is tapped, and it is the name shown after the restart.
        sheet.requireView().findViewById<EditText>(R.id.bankEdt).setText("مل")
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.container)
        // Waits for the filter to narrow the list to two rows.
        awaitOnMain { list.childCount == 2 }
        assertEquals(listOf("ملت", "ملی"), texts(list))
        list.getChildAt(1).performClick()
        fill(profile, R.id.accountHolderName to "علی رضایی", R.id.accountNumber to "0101234567",
            R.id.cardNumber to "6037991234567890", R.id.shabaNumber to "IR120170000000123456789012")
        click(profile, R.id.okBtn)
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "اطلاعات حساب بانکی ذخیره شد" }
        // a new start reads the profile from the server again
        launch(launcherIntent())
        profile = openProfile(followNext() as MainActivity)
        assertEquals(listOf("ملی", "علی رضایی", "0101234567", "6037-9912-3456-7890", "IR120170000000123456789012"),
            listOf(R.id.bankName, R.id.accountHolderName, R.id.accountNumber, R.id.cardNumber, R.id.shabaNumber)
                .map { profile.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun refusedBankDetailsShowTheServerMessage() {
        val profile = openProfile(openDashboard(server, "09120000605"))
        // Four digits only, so the server refuses the card number with the message awaited below.
        fill(profile, R.id.cardNumber to "1234")
        click(profile, R.id.okBtn)
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "شماره کارت باید ۱۶ رقم باشد" }
        // The profile's card number is still blank, so nothing was stored.
        assertEquals("", api.getProfile(SharedObjects.accept, "1.0", SharedObjects.token).execute().body()!!.user!!.bank_card)
    }

    @Test
    fun emailIsChangedWithTheMailedCode() {
        val main = openDashboard(server, "09120000606")
        val profile = openProfile(main)
        val dialog = requestEmailCode(main, profile, "new606@example.com")
        // lastCode reads the code the server issued for this address.
        fill(dialog.requireView(), R.id.requestTokenEdt to server.lastCode("new606@example.com"))
        click(dialog.requireView(), R.id.submitChangeBtn)
        awaitOnMain { !dialog.isAdded }
        assertTrue(ticked(profile, R.id.mailStatus))
        assertEquals("new606@example.com", api.getProfile(SharedObjects.accept, "1.0", SharedObjects.token).execute().body()!!.user!!.email)
    }

    @Test
    fun wrongEmailCodeIsRefused() {
        val main = openDashboard(server, "09120000607")
        val profile = openProfile(main)
        val dialog = requestEmailCode(main, profile, "new607@example.com")
        // Adding a leading 9 makes the code differ from the one issued.
        fill(dialog.requireView(), R.id.requestTokenEdt to "9" + server.lastCode("new607@example.com"))
        click(dialog.requireView(), R.id.submitChangeBtn)
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "کد تایید وارد شده صحیح نیست" }
        // A wrong code leaves the dialog open, the mark unticked and the server's address
        // unchanged.
        assertTrue(dialog.isAdded)
        assertFalse(ticked(profile, R.id.mailStatus))
        assertEquals("u09120000607@example.com", api.getProfile(SharedObjects.accept, "1.0", SharedObjects.token).execute().body()!!.user!!.email)
    }

    /** J18/J19 rule: the e-mail dialog closed, or the profile tab left, before a reply arrives: the app goes on, and the saved details show on return. */
    @Test
    fun profileLeftBeforeItsRepliesArrive() {
        val main = openDashboard(server, "09120000610")
        val profile = openProfile(main)
        click(profile, R.id.mailIcon)
        val dialog = dialog<DialogEmailFragment>(main)
        fill(dialog.requireView(), R.id.email to "new610@example.com")
        // Tapped directly instead of through click(), and dismissed right after, so the code
        // request is still pending when the dialog goes.
        dialog.requireView().findViewById<View>(R.id.tokenBtn).performClick()
        dialog.dismiss()
        main.supportFragmentManager.executePendingTransactions()
        awaitReplies()

        fill(profile, R.id.accountHolderName to "علی رضایی", R.id.cardNumber to "6037991234567890")
        // Tapped directly, and the tab is left at once, so the save reply arrives after the
        // profile tab is gone.
        profile.findViewById<View>(R.id.okBtn).performClick()
        leaveTab(main)
        awaitReplies()
        val again = openProfile(main)
        assertEquals(listOf("علی رضایی", "6037-9912-3456-7890"),
            listOf(R.id.accountHolderName, R.id.cardNumber).map { again.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun phoneDialogShowsTheLoginNumber() {
        val main = openDashboard(server, "09120000608")
        click(openProfile(main), R.id.phoneIcon)
        val dialog = dialog<DialogPhoneFragment>(main)
        // The dialog shows the mobile number used to sign up.
        assertTrue(texts(dialog.requireView()).contains("09120000608"))
        click(dialog.requireView(), R.id.closeBtn)
        awaitOnMain { !dialog.isAdded }
    }

    @Test
    fun blogPagesByTenAndOpensAPost() {
        val main = openDashboard(server, "09120000609")
        click(main, R.id.i_blog)
        val list = main.findViewById<RecyclerView>(R.id.blogContainer)
        val adapter = list.adapter as HivaRecyclerAdapter
        // Ten posts and one loading row make 11 items.
        awaitOnMain { adapter.items.size == 11 } // 10 posts and the loading row
        // The first text in the list is the first post's title.
        assertEquals("راهنمای پرداخت با پی‌پال", texts(list)[0])
        list.scrollToPosition(10)
        // Position 10 is the loading row. It has to be on screen before the nudge below.
        awaitOnMain { (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findLastVisibleItemPosition() == 10 }
        // A one-pixel scroll fires the list's scroll callbacks, and the list pages on from there.
        list.smoothScrollBy(0, 1)
        // The second page brings two more posts. The loading row is removed, leaving 12 items that
        // are all posts.
        awaitOnMain { adapter.items.size == 12 && adapter.items.all { it is Blog } }
        list.scrollToPosition(0)
        awaitOnMain { list.getChildAt(0) != null && list.getChildAdapterPosition(list.getChildAt(0)) == 0 }
        list.getChildAt(0).performClick()
        val post = followNext()
        assertTrue(post is BlogWebviewActivity)
        // The post's page is the server's base address without its api/v1/ part, followed by
        // pages/blog-1.
        assertEquals(server.baseUrl().removeSuffix("api/v1/") + "pages/blog-1", shadowOf(post.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    /** J22 rule: pages that arrive after the blog tab was left are kept, and the list pages on without a stuck loading row. */
    @Test
    fun blogLeftBeforeItsPagesArriveKeepsThem() {
        val main = openDashboard(server, "09120000611")
        // Clicked without click() and its wait, so the first page is still on its way when the tab
        // is left.
        main.findViewById<View>(R.id.i_blog).performClick()
        main.supportFragmentManager.executePendingTransactions()
        leaveTab(main)
        awaitReplies()

        click(main, R.id.i_blog)
        val list = main.findViewById<RecyclerView>(R.id.blogContainer)
        val adapter = list.adapter as HivaRecyclerAdapter
        // Read without waiting. The page that arrived while the tab was away is already in the
        // adapter.
        assertEquals(11, adapter.items.size) // 10 posts and the loading row
        list.scrollToPosition(10)
        awaitOnMain { (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findLastVisibleItemPosition() == 10 }
        list.smoothScrollBy(0, 1)
        leaveTab(main)
        awaitReplies()

        click(main, R.id.i_blog)
        // The adapter is the one captured before leaving, so the page delivered while away must
        // appear in that same adapter.
        assertEquals(12, adapter.items.size)
        assertTrue(adapter.items.all { it is Blog })
    }

    @Test
    fun settingsOpenAndClose() {
        // nothing in the app starts SettingActivity; the host opens it directly
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertTrue(visibleTexts(settings).contains("تنظیمات"))
        click(settings, R.id.back)
        assertTrue(settings.isFinishing)
    }

    private fun click(activity: Activity, id: Int) = click(activity.window.decorView, id)

    /**
     * Every click waits on the main thread. Tests that must act before replies arrive call
     * performClick directly instead.
     */
    private fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        awaitOnMain { true }
    }

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) = fill(activity.window.decorView, *fields)

    private fun fill(root: View, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) root.findViewById<EditText>(id).setText(text)
    }

    /** Texts shown inside [root]. */
    private fun texts(root: View): List<String> =
        if (root is TextView) listOfNotNull(root.text.toString().takeIf { it.isNotBlank() && root.isShown })
        else if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()

    /** Whether a profile status mark shows the tick (the alert icon otherwise). */
    private fun ticked(profile: View, id: Int) =
        shadowOf(profile.findViewById<ImageView>(id).drawable).createdFromResId == R.drawable.ic_check_new

    /**
     * Waits until a fragment of the type is attached. single() then fails if more than one is.
     */
    private inline fun <reified T : DialogFragment> dialog(main: MainActivity): T {
        awaitOnMain { main.supportFragmentManager.fragments.any { it is T } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    private fun openProfile(main: MainActivity): View {
        click(main, R.id.i_profile)
        var fragment: Fragment? = null
        // The profile fragment is found by its tag "p". It counts as ready only once its view
        // exists.
        awaitOnMain { fragment = main.supportFragmentManager.findFragmentByTag("p"); fragment?.view != null }
        return fragment!!.requireView()
    }

    /** Goes to the dashboard tab at once, before any reply is handled. */
    private fun leaveTab(main: MainActivity) {
        // Tapping the dashboard item and running the transactions at once removes the current tab
        // before awaitReplies runs.
        main.findViewById<View>(R.id.i_dashboard).performClick()
        main.supportFragmentManager.executePendingTransactions()
    }

    private fun openIdentityForm(main: MainActivity): Activity {
        click(openProfile(main), R.id.documentIcon)
        return followNext()
    }

    /** Picks an image on the crop screen: the test plays the gallery, answering its GET_CONTENT with a small PNG. */
    private fun pickImage(screen: Activity, button: Int) {
        click(screen, button)
        // The button starts the crop screen, and the crop screen starts the gallery request, which
        // is taken off the queue next.
        val crop = followNext()
        val gallery = app.nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val file = File(crop.cacheDir, "picked$button.png")
        // A 40 by 30 PNG is written to the crop screen's cache and returned to it as the gallery's
        // pick.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The crop screen's own result then goes back to the screen that opened it. The file name
        // carries the button id, so the two picks use separate files.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun requestEmailCode(main: MainActivity, profile: View, email: String): DialogEmailFragment {
        click(profile, R.id.mailIcon)
        val dialog = dialog<DialogEmailFragment>(main)
        fill(dialog.requireView(), R.id.email to email)
        click(dialog.requireView(), R.id.tokenBtn)
        // The code field appears once the code request succeeds. Tests type the code only after
        // that.
        awaitOnMain { dialog.requireView().findViewById<View>(R.id.requestTokenEdt).visibility == View.VISIBLE }
        return dialog
    }
}

/** Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor form, which ImageView.setImageURI takes for a file Uri: read the file as a stream. */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        /**
         * Replaces the file-descriptor creation. The descriptor is wrapped in a FileInputStream
         * and passed by reflection, with a 16384-byte buffer, to the shadow's private input-stream
         * creation. length and preferAnimation are not used.
         */
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder::class.java.getDeclaredMethod("ImageDecoder_nCreateInputStream", InputStream::class.java, ByteArray::class.java, ImageDecoder.Source::class.java)
                .apply { isAccessible = true }.invoke(null, FileInputStream(fd), ByteArray(16384), src) as ImageDecoder
    }
}
