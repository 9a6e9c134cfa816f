/*
 * Exercises the wallet screens end to end against a fresh stub server for each test. Setup that is
 * not under test, such as earlier top-ups or a saved card, goes straight through the API, and
 * online payments are completed by fetching the gateway's redirect and handing it to the app as a
 * browser would. Private helpers open bottom-navigation tabs, find RecyclerView rows, read visible
 * texts and dialogs, and fake touch gestures. Most of them idle the main Looper first, because
 * Robolectric runs posted work only when the test thread idles it. Shared state lives in
 * SharedObjects and in the ApiHelper Retrofit that startServer repoints.
 */
package welrevio.ir.welrevio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.PaymentResultActivity
import welrevio.ir.welrevio.activities.bank.BankCardNewActivity
import welrevio.ir.welrevio.activities.bank.BankCardsActivity
import welrevio.ir.welrevio.activities.transaction.AllTransactionsActivity
import welrevio.ir.welrevio.activities.transaction.BalanceChargeActivity
import welrevio.ir.welrevio.dialog.DialogBankCardFragment
import welrevio.ir.welrevio.dialog.DialogCardSelectorFragment
import welrevio.ir.welrevio.dialog.DialogFirstCardFragment
import welrevio.ir.welrevio.dialog.DialogTransactionFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper

/** J12-J15: the financial tab, wallet top-up (online and by bank draft), all transactions, and bank cards. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server and a
     * Retrofit repointed at it.
     */
    private val server = startServer()

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After fun stop() = server.stop()

    @Test
    fun financialTabShowsBalanceAndLatestTransactionsAndRefreshes() {
        // The session and a first top-up are made through the API before launch, so the
        // dashboard's first load already sees a 30,000 balance.
        storedSession(server, "09120000501")
        chargeOnline(30000)
        launch(launcherIntent())
        val main = followNext() as MainActivity
        val tab = tab(main, 1)
        assertEquals("30,000", tab.findViewById<TextView>(R.id.balance).text.toString())
        val list = tab.findViewById<RecyclerView>(R.id.lastTransactionsContainer)
        // Row 0 is the newest transaction: its summary, then its amount with a separator and a
        // trailing space.
        assertEquals(listOf("افزایش اعتبار از درگاه آنلاین", "30,000 تومان "), rowTexts(list, 0))

        // A top-up made behind the app's back only shows once pull-to-refresh reloads the list,
        // which then holds two rows with the 12,000 one on top.
        chargeOnline(12000)
        pullToRefresh(tab.findViewById(R.id.refresh))
        awaitOnMain { list.adapter!!.itemCount == 2 }
        assertEquals("12,000 تومان ", rowTexts(list, 0)[1])

        // The details dialog shows the running balance after this charge: 30,000 + 12,000 =
        // 42,000.
        row(list, 0).performClick()
        val details = dialogTexts<DialogTransactionFragment>(main)
        assertTrue(details.containsAll(listOf("واریز", "مبلغ: 12,000 تومان", "موجودی: 42,000 تومان", "شماره سفارش: -")))

        // a refresh answered after the tab was left is kept, and shows on return
        chargeOnline(15000)
        pullToRefresh(tab.findViewById(R.id.refresh))
        // Leaves for bottom-navigation item 0 while the refresh request is still in flight, so its
        // callback runs while tab 1 is not shown.
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).getBottomNavigationItemView(0).performClick()
        main.supportFragmentManager.executePendingTransactions()
        awaitReplies()
        // tab(main, 1) reselects the financial tab and reads its view again; the newest row must
        // be the 15,000 top-up fetched while away.
        assertEquals("15,000 تومان ", rowTexts(tab(main, 1).findViewById(R.id.lastTransactionsContainer), 0)[1])
    }

    @Test
    fun onlineChargeGrowsBalanceAfterGatewayReturn() {
        val main = openDashboard(server, "09120000502")
        val charge = openCharge(main)
        val price = charge.get().findViewById<EditText>(R.id.priceEdt)
        // Typing 50000 is reformatted in place with a separator; for this fresh account the
        // projected new balance equals the typed amount.
        price.setText("50000")
        assertEquals("50,000", price.text.toString())
        assertEquals("50,000 تومان ", text(charge.get(), R.id.newBalance))
        charge.get().findViewById<View>(R.id.addFundsBtn).performClick()

        // Paying online starts an outside ACTION_VIEW Intent for the gateway page, so it is read
        // here, not launched.
        val browser = nextIntent()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Following the gateway's done link yields the app's own redirect, which resolves to the
        // payment result screen.
        val result = launch(gatewayReturn(browser.data.toString(), "done"))
        assertTrue(result is PaymentResultActivity)
        assertEquals("تایید پرداخت", text(result, R.id.titlePayment))
        // The credit changes only when a reply arrives after the result screen opens, so the test
        // waits for it before checking the charge screen.
        awaitOnMain { SharedObjects.user.credit == 50000 }
        // pause().resume() plays the user's return to the charge screen, which must then show the
        // new balance.
        charge.pause().resume()
        assertEquals("50,000 تومان ", text(charge.get(), R.id.currentBalance))
    }

    @Test
    fun draftChargeWithCardAddedFromChargeScreen() {
        val main = openDashboard(server, "09120000503")
        val charge = openCharge(main).get()
        // payCardImg, then newCard, makes the app start the add-card screen, which followNext
        // launches.
        charge.findViewById<View>(R.id.payCardImg).performClick()
        charge.findViewById<View>(R.id.newCard).performClick()
        val newCard = followNext()
        newCard.findViewById<EditText>(R.id.bankCardEdt).setText("6104337812345678")
        newCard.findViewById<View>(R.id.addCardBtn).performClick()
        // The card reaches SharedObjects.activatedCards only after the server replies.
        awaitOnMain { SharedObjects.activatedCards.size == 1 }

        charge.findViewById<View>(R.id.bankCardLayout).performClick()
        // The selector dialog appears through a fragment transaction, so the test polls until it
        // is added.
        awaitOnMain { dialog<DialogCardSelectorFragment>(charge) != null }
        val cards = dialog<DialogCardSelectorFragment>(charge)!!.requireView().findViewById<RecyclerView>(R.id.bankCardContainer)
        // The number shows masked, keeping the first six and the last four digits:
        // 6104-33**-****-5678.
        assertEquals(listOf("بانک ملت", "6104-33**-****-5678"), rowTexts(cards, 0))
        row(cards, 0).performClick()

        charge.findViewById<EditText>(R.id.priceEdt).setText("25000")
        charge.findViewById<EditText>(R.id.bank_receipt).setText("778899")
        charge.findViewById<EditText>(R.id.dateEdt).setText("14020115")
        // Eight typed digits, 14020115, are reformatted as year/month/day: 1402/01/15.
        assertEquals("1402/01/15", charge.findViewById<EditText>(R.id.dateEdt).text.toString())
        charge.findViewById<View>(R.id.addFundsBtn).performClick()
        // A successful draft request finishes the charge screen and toasts that it awaits review;
        // nothing is credited yet.
        awaitOnMain { charge.isFinishing }
        assertEquals("درخواست افزایش اعتبار ثبت شد و پس از بررسی فیش اعمال می‌شود", ShadowToast.getTextOfLatestToast())

        // Approval is done on the server side. single().single() requires exactly one transaction
        // group holding exactly one transaction, whose summary carries the receipt number.
        server.approveDraft(1)
        val txns = ApiHelper.myApiInterface.getTransactions(SharedObjects.accept, "1.0", SharedObjects.token, 1, 10, 0).execute().body()!!
        assertEquals(25000, txns.user_credit)
        assertEquals("واریز با فیش بانکی 778899", txns.transactions!!.values.single().single().summery)
    }

    @Test
    fun emptyOrZeroChargeIsRefused() {
        val main = openDashboard(server, "09120000504")
        val charge = openCharge(main).get()
        // Both an empty field and 0 must get the same minimum-amount toast. The reset clears the
        // last toast, so the wait sees only a fresh one.
        for (typed in listOf("", "0")) {
            charge.findViewById<EditText>(R.id.priceEdt).setText(typed)
            ShadowToast.reset()
            charge.findViewById<View>(R.id.addFundsBtn).performClick()
            awaitOnMain { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("مبلغ باید حداقل 10,000 تومان باشد", ShadowToast.getTextOfLatestToast())
        }
        // No gateway Intent was started, and the credit stays 0.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(0, SharedObjects.user.credit)
    }

    @Test
    fun draftWithoutReceiptNumberIsRefused() {
        storedSession(server, "09120000505")
        // The card is saved through the API before launch, so the charge screen opens showing its
        // bank name.
        ApiHelper.myApiInterface.addNewCard(SharedObjects.accept, "1.0", SharedObjects.token, "6104337812345678").execute()
        launch(launcherIntent())
        val charge = openCharge(followNext() as MainActivity).get()
        assertEquals("بانک ملت", text(charge, R.id.bankName))
        charge.findViewById<View>(R.id.payCardImg).performClick()
        charge.findViewById<EditText>(R.id.priceEdt).setText("25000")
        // With an amount but no receipt number, a toast refuses the request and the screen stays
        // open.
        charge.findViewById<View>(R.id.addFundsBtn).performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("شماره فیش را وارد کنید", ShadowToast.getTextOfLatestToast())
        assertFalse(charge.isFinishing)
    }

    @Test
    fun allTransactionsGroupedByDateAndPagedByTen() {
        storedSession(server, "09120000506")
        // Eleven top-ups of 10,001 to 10,011: one more than a page of ten.
        for (i in 1..11) chargeOnline(10000 + i)
        launch(launcherIntent())
        val tab = tab(followNext() as MainActivity, 1)
        tab.findViewById<View>(R.id.allTransactionsBtn).performClick()
        val all = followNext() as AllTransactionsActivity
        val list = all.findViewById<RecyclerView>(R.id.transactionContainer)
        awaitOnMain { list.adapter!!.itemCount > 0 }
        // Row 0 is a date header with one text in yyyy/MM/dd form. The newest charge, 10,011,
        // follows it.
        val date = rowTexts(list, 0).single()
        assertTrue(date.matches(Regex("\\d{4}/\\d{2}/\\d{2}")))
        assertEquals("10,011 تومان ", rowTexts(list, 1)[1])
        // Rows 1 to 10 are the first page, newest first, so row 10 is 10,002.
        assertEquals("10,002 تومان ", rowTexts(list, 10)[1])
        assertEquals(12, list.adapter!!.itemCount) // header, 10 transactions, loading row

        // Dragging past the end loads the second page. The loading row gives way to a repeated
        // date header and the eleventh charge: 1 + 10 + 1 + 1 = 13 rows.
        scrollToEnd(list)
        awaitOnMain { list.adapter!!.itemCount == 13 }
        assertEquals(listOf(date), rowTexts(list, 11))
        assertEquals("10,001 تومان ", rowTexts(list, 12)[1])

        row(list, 12).performClick()
        // The balance after the oldest charge is that charge alone, 10,001.
        assertTrue(dialogTexts<DialogTransactionFragment>(all).contains("موجودی: 10,001 تومان"))
    }

    @Test
    fun bankCardsListAddAndRemove() {
        val main = openDashboard(server, "09120000507")
        // Bottom-navigation item 4 holds the bank-card icon. The cards screen keeps its controller
        // so it can be resumed later.
        tab(main, 4).findViewById<View>(R.id.bankCardIcon).performClick()
        val cards = nextController<BankCardsActivity>()
        // With no saved cards, the first-card dialog shows on opening; after OK, the list's single
        // row opens BankCardNewActivity.
        val first = dialog<DialogFirstCardFragment>(cards.get())!!
        first.requireView().findViewById<View>(R.id.okBtn).performClick()
        val list = cards.get().findViewById<RecyclerView>(R.id.bankCardsContainer)
        awaitOnMain { list.adapter?.itemCount == 1 }

        row(list, 0).findViewById<View>(R.id.layout).performClick()
        val add = followNext() as BankCardNewActivity
        val edit = add.findViewById<EditText>(R.id.bankCardEdt)
        // The field groups digits by four with dashes as they are typed: 12 digits show as three
        // groups.
        edit.setText("610433781234")
        assertEquals("6104-3378-1234", edit.text.toString())
        edit.setText("6104337812345678")
        // A full 16 digits also fill the four preview boxes, four digits each.
        assertEquals(listOf("6104", "3378", "1234", "5678"), listOf(R.id.first, R.id.second, R.id.third, R.id.fourth).map { text(add, it) })
        add.findViewById<View>(R.id.addCardBtn).performClick()
        awaitOnMain { add.isFinishing }
        assertEquals("کارت بانکی با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast())
        awaitOnMain { SharedObjects.activatedCards.size == 1 }

        // After the resume, the list must hold two rows, with the new card at row 1 after the
        // add-card row.
        cards.pause().resume()
        awaitOnMain { list.adapter?.itemCount == 2 }
        assertEquals(listOf("بانک ملت", "6104", "3378", "1234", "5678"), rowTexts(list, 1))

        row(list, 1).findViewById<View>(R.id.layout).performClick()
        // Removing from the card dialog must drop the row and empty activatedCards.
        dialog<DialogBankCardFragment>(cards.get())!!.requireView().findViewById<View>(R.id.removeBtn).performClick()
        awaitOnMain { list.adapter?.itemCount == 1 && SharedObjects.activatedCards.isEmpty() }
        assertEquals("کارت بانکی حذف شد", ShadowToast.getTextOfLatestToast())

        // A fresh BankCardsActivity, built after the first is destroyed, must not show the
        // first-card dialog again.
        cards.pause().stop().destroy()
        val again = Robolectric.buildActivity(BankCardsActivity::class.java).setup().get()
        assertNull(dialog<DialogFirstCardFragment>(again))
    }

    @Test
    fun refusedCardNumberShowsServerMessage() {
        openDashboard(server, "09120000508")
        // The add-card screen is built directly, after openDashboard has stored the session.
        val add = Robolectric.buildActivity(BankCardNewActivity::class.java).setup().get()
        // Each refused number must toast its own message: 16 digits the app refuses, then 15
        // digits.
        for ((typed, message) in listOf("1234567812345678" to "بانک صادرکننده این کارت پشتیبانی نمی‌شود",
                "610433781234567" to "شماره کارت باید ۱۶ رقم باشد")) {
            add.findViewById<EditText>(R.id.bankCardEdt).setText(typed)
            ShadowToast.reset()
            add.findViewById<View>(R.id.addCardBtn).performClick()
            awaitOnMain { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(add.isFinishing)
    }

    /** Tops up through the API and the gateway's done link, as an earlier visit leaves the wallet. */
    private fun chargeOnline(amount: Int) {
        // Requests a gateway link for the amount, then follows its done link so the server records
        // the top-up; the Intent gatewayReturn builds is dropped unlaunched.
        val link = ApiHelper.myApiInterface.addFundsOnline(SharedObjects.accept, "1.0", SharedObjects.token, "ONLINE", "null", amount.toString())
            .execute().body()!!.gateway_link!!
        gatewayReturn(link, "done")
    }

    /** Plays the browser: follows the gateway page's [end] link and hands its welrevio:// redirect to the app. */
    private fun gatewayReturn(link: String, end: String): Intent {
        // Redirects are not followed, so the 302 and its Location header can be read.
        val http = URL("$link/$end").openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        assertEquals(302, http.responseCode)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE)
        // The package manager finds the activity whose intent filter takes the redirect, as a
        // browser's start would. The Intent is returned but not launched.
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo
        return view.setClassName(info.packageName, info.name)
    }

    private fun tab(main: MainActivity, item: Int): View {
        // The tab's fragment is found by a one-character tag, the character of "dfobp" at index
        // item; item 1 gives "f". Idling lets the tab switch commit before the lookup.
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).getBottomNavigationItemView(item).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag("dfobp"[item].toString())!!.requireView()
    }

    private fun openCharge(main: MainActivity): ActivityController<BalanceChargeActivity> {
        // Keeps the charge screen's controller so tests can pause and resume it.
        tab(main, 1).findViewById<View>(R.id.balanceChargeImg).performClick()
        return nextController()
    }

    private fun nextIntent(): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        // Keeps the first Intent seen and returns it without launching it, so outside Intents such
        // as the browser's can be checked.
        awaitOnMain { next = next ?: app.nextStartedActivity; next != null }
        return next!!
    }

    /** As followNext, keeping the controller to resume the screen when the user comes back to it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> nextController(): ActivityController<T> {
        val intent = nextIntent()
        // setup creates, starts and resumes the activity, as launch does.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
    }

    /**
     * Moves the paused main Looper's clock 500 ms forward, so delayed posts run too, not only
     * those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun row(list: RecyclerView, position: Int): View {
        idle()
        // RecyclerView binds only rows in view, so the list scrolls to the position and idles for
        // layout. A row that is still not bound fails the test on the !!.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun rowTexts(list: RecyclerView, position: Int) = texts(row(list, position))

    /** The visible texts in [v]'s tree. */
    private fun texts(v: View): List<String> =
        if (v.visibility != View.VISIBLE) emptyList()
        else (if (v is TextView && v.text.isNotBlank()) listOf(v.text.toString()) else emptyList()) +
            (if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private inline fun <reified T : DialogFragment> dialog(activity: Activity): T? {
        idle()
        // Returns the first fragment of type T, or null when none is added yet; idling first lets
        // pending transactions commit.
        return (activity as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()
    }

    private inline fun <reified T : DialogFragment> dialogTexts(activity: Activity) = texts(dialog<T>(activity)!!.requireView())

    /** A person's downward swipe on the tab's top. The widget calls its listener when its spinner's animation ends,
     *  which only a drawn frame does and Robolectric draws none: end it as that frame would. */
    private fun pullToRefresh(refresh: SwipeRefreshLayout) {
        drag(refresh, 600f)
        assertTrue(refresh.isRefreshing)
        // The spinner is the first ImageView child. onAnimationEnd is protected on View, hence the
        // reflective call.
        val spinner = (0 until refresh.childCount).map { refresh.getChildAt(it) }.first { it is ImageView }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /** A person's upward swipe past the list's end, held still before lifting the finger. */
    private fun scrollToEnd(list: RecyclerView) = drag(list, -5000f)

    private fun drag(view: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        // Downward drags start 10 px below the top and upward ones 10 px above the bottom, so the
        // path begins inside the view.
        val y = if (dy > 0) 10f else view.height - 10f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten moves of dy/10, each 10 ms apart, then a last move at full dy held until t + 1000,
        // so the lift comes with near-zero speed and no fling. A dy of 600 ends 600 px below y =
        // 10.
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y + dy, 0))
        idle()
    }
}
