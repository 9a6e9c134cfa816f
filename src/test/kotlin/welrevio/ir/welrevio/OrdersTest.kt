/*
 * Runs the order screens end to end under Robolectric against a test server started anew for each
 * test instance. Forms are filled through their RecyclerView rows, dialogs are looked up in the
 * fragment manager, and each started activity is launched by hand and given its result the way the
 * host would. Orders that only need to exist are created through ApiHelper's interface, and their
 * paid state and status are read back the same way. Tests that begin on the payment screen call
 * storedSession, create an order with apiOrder and reach the screen through openPayment. Gateway
 * pages are played by fetching the gateway link and launching the app screen its redirect names.
 */
package welrevio.ir.welrevio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.order.OrderDetailsActivity
import welrevio.ir.welrevio.activities.order.OrderPaymentActivity
import welrevio.ir.welrevio.activities.order.OrderSubmitActivity
import welrevio.ir.welrevio.activities.order.OrderSummaryActivity
import welrevio.ir.welrevio.activities.order.OrdersActivity
import welrevio.ir.welrevio.dialog.DialogCurrencySelectorFragment
import welrevio.ir.welrevio.dialog.DialogOptionSelectorFragment
import welrevio.ir.welrevio.dialog.DialogOrderReceiptFragment
import welrevio.ir.welrevio.dialog.DialogOrderTypeFragment
import welrevio.ir.welrevio.dialog.DialogTermsFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.OrdersItem
import welrevio.ir.welrevio.model.PaymentMethods
import welrevio.ir.welrevio.webservice.ApiHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** J07–J11: orders on the server's forms, their summary, payment by credit, bank draft and online, the gateway's result, and the orders list and details. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class OrdersTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server, which stop()
     * shuts down afterwards.
     */
    private val server = startServer()
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Read once, when the instance is built. ProfileTest reads it through a getter on every use
     * instead.
     */
    private val api = ApiHelper.myApiInterface

    @After fun stop() = server.stop()

    /** J07/J08: terms accepted, every field of exam_fee filled (masked text, select, e-mail, amount, file through the crop screen, checkbox), priced on the server, created with its file. */
    @Test
    fun orderWithFileIsPricedOnServerAndCreated() {
        // Clearing the accepted flag makes the submit screen show the terms dialog first, which
        // the next lines accept.
        SharedObjects.setTermsStatus("exam_fee", false)
        val submit = openService(openDashboard(server, "09120000401"), 0, 1)
        val terms = submit.dialog<DialogTermsFragment>().requireView()
        terms.findViewById<View>(R.id.termsTxt).performClick()
        terms.findViewById<View>(R.id.okBtn).performClick()
        assertTrue(SharedObjects.getTermsStatus("exam_fee"))
        val form = submit.findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        // Rows are fetched again on every access because row() may scroll, and a scroll rebinds
        // row views. Held references could then point at another row.
        row(form, 0).findViewById<EditText>(R.id.content).setText("Ali Rezaei")
        // Digits only. The date row's mask should turn 19900131 into 1990/01/31, as the assertion
        // below checks.
        row(form, 1).findViewById<EditText>(R.id.content).setText("19900131")
                row(form, 2).findViewById<View>(R.id.optionSelection).performClick()
        // Row 1 of the option dialog is picked. The assertion below expects its label in row 2 of
        // the form.
        row(submit.dialog<DialogOptionSelectorFragment>().requireView() as RecyclerView, 1).performClick()
        row(form, 3).findViewById<EditText>(R.id.email).setText("ali@example.com")
        attachImage(submit, row(form, 5))
        row(form, 6).findViewById<View>(R.id.checkbox).performClick()
        assertEquals("1990/01/31", row(form, 1).findViewById<EditText>(R.id.content).text.toString())
        assertEquals("تافل", row(form, 2).findViewById<TextView>(R.id.optionSelection).text.toString())
        assertEquals(View.VISIBLE, row(form, 5).findViewById<View>(R.id.check).visibility)

        // 1,213,820 toman is the price of 20 USD (see apiOrder). The 15,175,000 expected here is
        // the server's own price for this form's inputs.
        val sheet = bill(submit, form)
        assertTrue(texts(sheet).containsAll(listOf("مبلغ قابل پرداخت", "15,175,000 تومان")))
        sheet.findViewById<View>(R.id.submitOrderBtn).performClick()
        // Tapping submit creates the order and opens its summary. The order number expected next
        // is the first one this fresh server hands out.
        val summary = followNext() as OrderSummaryActivity
        val shown = visibleTexts(summary)
        assertTrue(shown.toString(), shown.containsAll(listOf("سفارش 1001 ", "در انتظار پرداخت", "Ali Rezaei", "1990/01/31",
            "تافل", "ali@example.com", "250 دلار آمریکا", "بله", "تصویر گذرنامه (کاربر )")))
        // The pay button shows because a newly created order is still waiting for payment.
        assertTrue(summary.findViewById<View>(R.id.payBtn).isShown)
    }

    /** J07 without a file (URL, amount with the currency dialog, text area), then J09 online and J10 `done`: back from the gateway the app opens the paid order. */
    @Test
    fun orderPaidOnlineLeadsToItsDetails() {
        // The terms are already marked accepted here, so no terms dialog comes up, unlike the
        // first test.
        SharedObjects.setTermsStatus("paypal_payment", true)
        val main = openDashboard(server, "09120000402")
        val submit = openService(main, 0, 0)
        val form = submit.findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        row(form, 0).findViewById<EditText>(R.id.url).setText("https://shop.example/p/1")
        row(form, 1).findViewById<EditText>(R.id.initialBalance).setText("100")
        row(form, 1).findViewById<View>(R.id.currencySelection).performClick()
        // Row 1 of the currency list is picked. The summary then shows the amount as 100 in that
        // currency.
        row(submit.dialog<DialogCurrencySelectorFragment>().requireView().findViewById(R.id.currencyContainer), 1).performClick()
        row(form, 3).findViewById<EditText>(R.id.desc).setText("course fee")
        val sheet = bill(submit, form)
        assertTrue(texts(sheet).contains("6,884,000 تومان"))
        sheet.findViewById<View>(R.id.submitOrderBtn).performClick()
        val summary = followNext() as OrderSummaryActivity
        assertTrue(visibleTexts(summary).containsAll(listOf("100 یورو", "course fee")))
        summary.findViewById<View>(R.id.payBtn).performClick()
        val payment = followNext() as OrderPaymentActivity
        payment.findViewById<View>(R.id.paymentBtn).performClick()
        val browser = nextIntent()
        // This toast appears before the browser returns. The gateway result is played in the next
        // step.
        assertEquals("در حال انتقال به درگاه پرداخت", ShadowToast.getTextOfLatestToast())

        // The current user object is kept so that a replaced user after the gateway result can be
        // detected by reference.
        val before = SharedObjects.user
        val result = browserReturns(browser, "done")
        assertTrue(visibleTexts(result).contains("تایید پرداخت"))
        // Uses a reference comparison. It waits until SharedObjects.user holds a different object
        // than before the payment.
        awaitOnMain { SharedObjects.user !== before }
        // Whatever the browser activity does, the payment screen gets a cancel from it, as it
        // would when the user returns with back.
        shadowOf(payment).receiveResult(browser, Activity.RESULT_CANCELED, null)
        // Each handBack asserts that the child is finishing. This chain therefore checks that
        // payment, summary and submit all close in turn, and that only then does main start the
        // details.
        handBack(payment, summary)
        handBack(summary, submit)
        handBack(submit, main)
        val details = followNext() as OrderDetailsActivity
        awaitOnMain { visibleTexts(details).contains("در حال انجام") }
        assertTrue(visibleTexts(details).contains("سفارش 1001 "))
        // A paid order has nothing left to pay, so the button stays hidden.
        assertFalse(details.findViewById<View>(R.id.payBtn).isShown)
    }

    /** J07 rule: a field the server rejects (account switch on, password left empty) shows the server's message. */
    @Test
    fun fieldRejectedByServerShowsItsMessage() {
        SharedObjects.setTermsStatus("paypal_payment", true)
        val submit = openService(openDashboard(server, "09120000403"), 0, 0)
        val form = submit.findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        row(form, 0).findViewById<EditText>(R.id.url).setText("https://shop.example/p/2")
        // Switching the account option on makes username and password part of the row. Only the
        // username is filled, so the server refuses the row.
        row(form, 2).findViewById<View>(R.id.accountSwitch).performClick()
        row(form, 2).findViewById<EditText>(R.id.userName).setText("ali")
        // The sheet is not used. The check is only that the server's message arrives as a toast.
        bill(submit, form)
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "نام کاربری و رمز عبور را وارد کنید" }
    }

    /** J09 credit: the wallet covers the total, so the order is paid without the gateway. */
    @Test
    fun walletCreditPaysOrder() {
        storedSession(server, "09120000404")
        // 2,000,000 toman is more than the 1,213,820 the order costs, so credit alone pays it.
        topUp("2000000")
        val id = apiOrder()
        val payment = openPayment()
        payment.findViewById<View>(R.id.payCashImg).performClick()
        // With credit covering everything the amount to pay shows as a Persian zero. paymentPrice
        // text ends with a space, which every expected value for it keeps.
        assertEquals("۰ تومان ", payment.findViewById<TextView>(R.id.paymentPrice).text.toString())
        payment.findViewById<View>(R.id.paymentBtn).performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "سفارش از اعتبار کیف پول پرداخت شد" }
        // No browser or other activity is started when credit pays the whole order.
        assertNull(app.nextStartedActivity)
        assertEquals("DONE", serverOrder(id).status)
    }

    /** J09 rule: credit short of the total sends only the rest to the gateway; paying it there pays the order. */
    @Test
    fun creditShortOfTotalSendsRestToGateway() {
        storedSession(server, "09120000405")
        // 1,213,820 − 1,000,000 leaves 213,820 toman, the figure the screen and the toast must
        // show.
        topUp("1000000")
        val id = apiOrder()
        val payment = openPayment()
        payment.findViewById<View>(R.id.payCashImg).performClick()
        assertEquals("213,820 تومان ", payment.findViewById<TextView>(R.id.paymentPrice).text.toString())
        payment.findViewById<View>(R.id.paymentBtn).performClick()
        val browser = nextIntent()
        assertEquals("اعتبار کافی نیست؛ 213,820 تومان باقیمانده را در درگاه بپردازید", ShadowToast.getTextOfLatestToast())
        // The `!!` makes a missing paid value fail the test, rather than letting it count as
        // unpaid.
        assertFalse(serverOrder(id).paid!!)
        browserReturns(browser, "done")
        // The gateway reply pays the rest, and the server marks the order paid.
        assertTrue(serverOrder(id).paid!!)
    }

    /** J09 bank draft: receipt number, date and card reach the server; the order is paid once the draft is approved. */
    @Test
    fun bankDraftIsRecordedForReview() {
        storedSession(server, "09120000406")
        // Registers a card on the account before the payment screen opens, so the draft form has a
        // card and bank to show.
        api.addNewCard(SharedObjects.accept, "1.0", SharedObjects.token, "6104337988120045").execute()
        val id = apiOrder()
        val payment = openPayment()
        payment.findViewById<View>(R.id.payCardImg).performClick()
        assertEquals("بانک ملت", payment.findViewById<TextView>(R.id.bankName).text.toString())
        payment.findViewById<EditText>(R.id.bank_receipt).setText("778899")
        // Date digits are typed without separators, as on the form's date row.
        payment.findViewById<EditText>(R.id.dateEdt).setText("14021010")
        payment.findViewById<View>(R.id.paymentBtn).performClick()
        // Recording the draft closes the payment screen, but the order stays unpaid until the
        // server approves the draft.
        awaitOnMain { payment.isFinishing }
        assertEquals("فیش بانکی ثبت شد؛ سفارش پس از تایید فیش پرداخت می‌شود", ShadowToast.getTextOfLatestToast())
        assertFalse(serverOrder(id).paid!!)
        server.approveDraft(1)
        assertTrue(serverOrder(id).paid!!)
    }

    /** J09 discount: a valid code re-prices the order on the server; a wrong one is refused with the server's message. */
    @Test
    fun discountCodeRepricesAndWrongCodeIsRefused() {
        storedSession(server, "09120000407")
        apiOrder()
        val payment = openPayment()
        payment.findViewById<EditText>(R.id.discountEdt).setText("welcome10")
        payment.findViewById<View>(R.id.discountBtn).performClick()
        awaitOnMain { payment.findViewById<TextView>(R.id.discountTxt).text.isNotEmpty() }
        // 121,382 is ten percent of 1,213,820, and 1,213,820 − 121,382 = 1,092,438 is the new
        // amount to pay. The discount text carries no trailing space, while the payment price
        // does.
        assertEquals("121,382 تومان", payment.findViewById<TextView>(R.id.discountTxt).text.toString())
        assertEquals("1,092,438 تومان ", payment.findViewById<TextView>(R.id.paymentPrice).text.toString())
        // Entering a second code on the same screen checks that a refusal also comes back as the
        // server's message.
        payment.findViewById<EditText>(R.id.discountEdt).setText("NOPE")
        payment.findViewById<View>(R.id.discountBtn).performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "کد تخفیف معتبر نیست" }
    }

    /** J10 `failed`: the result screen shows the failure, the payment screen stays and the order stays unpaid. */
    @Test
    fun failedPaymentLeavesOrderUnpaid() {
        storedSession(server, "09120000408")
        val id = apiOrder()
        val payment = openPayment()
        // No method is tapped, so the screen's default choice is what sends the browser to the
        // gateway.
        payment.findViewById<View>(R.id.paymentBtn).performClick()
        val browser = nextIntent()
        val result = browserReturns(browser, "failed")
        assertTrue(visibleTexts(result).containsAll(listOf("پرداخت نا موفق", "متاسفانه پرداخت انجام نشد!")))
        // The failure screen offers a retry.
        assertTrue(result.findViewById<View>(R.id.retryBtn).isShown)
        // The payment screen must stay open after the cancel, unlike after a successful payment.
        shadowOf(payment).receiveResult(browser, Activity.RESULT_CANCELED, null)
        assertFalse(payment.isFinishing)
        assertFalse(serverOrder(id).paid!!)
    }

    /** J11: the list pages by 10, an unpaid order's details offer payment; details from an order id alone (as a notification opens them) show the paid order with its voucher and no pay button. */
    @Test
    fun ordersListPagesAndDetailsOpen() {
        storedSession(server, "09120000409")
        // Credit is topped up so that checkoutCredit can pay the first order. Every later order
        // stays unpaid.
        topUp("2000000")
        val first = apiOrder()
        api.checkoutCredit(SharedObjects.accept, "1.0", SharedObjects.token, first, "").execute()
        // With the first order there are 12 in all, which is more than the 10 of the first page.
        repeat(11) { apiOrder() }
        val orders = openOrders(dashboard())
        val list = orders.findViewById<RecyclerView>(R.id.ordersContainer)
        // Counts only order rows, so a loading row or other list items are not counted.
        val rows = { (list.adapter as HivaRecyclerAdapter).items.count { it is OrdersItem } }
        awaitOnMain { rows() == 10 }
        // Called only to scroll the list to its last row, so a further drag can reach the list's
        // end.
        row(list, list.adapter!!.itemCount - 1)
        val t = SystemClock.uptimeMillis()
        // The pointer goes down at y 600 and moves to y 300, dragging the content up by 300 px.
        // The list pages on from there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 600f, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50f, 300f, 0))
        // The second page brings the remaining 2 orders.
        awaitOnMain { rows() == 12 }
        row(list, 0).findViewById<View>(R.id.layout).performClick()
        val unpaid = followNext()
        // Row 0 holds the newest order, first + 11. It is unpaid, so its details offer payment.
        assertTrue(visibleTexts(unpaid).contains("سفارش ${first + 11} "))
        assertTrue(unpaid.findViewById<View>(R.id.payBtn).isShown)

        // first() throws unless the server holds a notification whose entity is the first order.
        // Its id is passed on as notification_id.
        val note = api.getNotifications(SharedObjects.accept, "1.0", SharedObjects.token).execute().body()!!.notifications!!
            .first { it.payload?.entity_id == "$first" }
        // Only the order id and notification id are passed, so the details screen has to load the
        // order itself.
        val paid = launch(Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity::class.java)
            .putExtra("ORDERID", "$first").putExtra("notification_id", "${note.id}"))
        awaitOnMain { visibleTexts(paid).contains("سفارش $first ") }
        assertTrue(paid.findViewById<View>(R.id.voucherNumberLayout).isShown)
        assertFalse(paid.findViewById<View>(R.id.payBtn).isShown)

        // an order whose paid state is not given is shown, with no pay button
        val unknown = launch(Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity::class.java)
            .putExtra("orderDetails", Gson().toJson(serverOrder(first).apply { this.paid = null })))
        assertTrue(visibleTexts(unknown).contains("سفارش $first "))
        assertFalse(unknown.findViewById<View>(R.id.payBtn).isShown)
    }

    /** J09 rule: with one method offered it is chosen at once: credit shows only what the credit leaves to pay, a draft goes out as a draft. */
    @Test
    fun onlyOfferedMethodIsChosenAtOnce() {
        storedSession(server, "09120000410")
        // 1,000,000 of credit against 1,213,820 leaves 213,820 to pay, as in
        // creditShortOfTotalSendsRestToGateway.
        topUp("1000000")
        apiOrder()
        // Only credit is left on, so the screen opens with credit already chosen and shows what
        // the credit leaves to pay.
        val credit = openPayment { online = false; draft = false }
        assertEquals("213,820 تومان ", credit.findViewById<TextView>(R.id.paymentPrice).text.toString())
        // Finishing this screen lets the second openPayment reach a fresh payment screen for the
        // next order.
        credit.finish()

        api.addNewCard(SharedObjects.accept, "1.0", SharedObjects.token, "6104337988120045").execute()
        val id = apiOrder()
        // Only the draft is left on. No draft option is tapped before the receipt is typed.
        val draft = openPayment { online = false; this.credit = false }
        draft.findViewById<EditText>(R.id.bank_receipt).setText("445566")
        draft.findViewById<View>(R.id.paymentBtn).performClick()
        awaitOnMain { draft.isFinishing }
        assertFalse(serverOrder(id).paid!!)
        server.approveDraft(1)
        assertTrue(serverOrder(id).paid!!)
    }

    /** J07/J08 rule: the terms page, the receipt sheet or a submitted order closed before the page or reply arrives leaves the form working. */
    @Test
    fun sheetsClosedBeforeTheirRepliesLeaveTheFormWorking() {
        SharedObjects.setTermsStatus("paypal_payment", false)
        val submit = openService(openDashboard(server, "09120000411"), 0, 0)
        val terms = submit.dialog<DialogTermsFragment>()
        val web = terms.requireView().findViewById<WebView>(R.id.webview)
        terms.requireView().findViewById<View>(R.id.termsTxt).performClick()
        terms.requireView().findViewById<View>(R.id.okBtn).performClick()
        // Runs the dismissal now, so the dialog is gone before its page is reported finished.
        submit.supportFragmentManager.executePendingTransactions()
        // Robolectric loads nothing, so the page-finished callback is raised by hand, for the last
        // URL the WebView was asked to load.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

        val form = submit.findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        row(form, 0).findViewById<EditText>(R.id.url).setText("https://shop.example/p/3")
        // Tapped directly instead of through bill(), which would wait for the price reply. The
        // sheet is closed before that reply arrives.
        row(form, form.adapter!!.itemCount - 1).findViewById<View>(R.id.billBtn).performClick()
        submit.supportFragmentManager.executePendingTransactions()
        closeSheet(submit)
        // awaitReplies runs after the sheet is gone, which is when the pending replies get
        // handled.
        awaitReplies()

        // Asks for the price again on the same form, which must still work after the earlier sheet
        // closed early.
        val sheet = bill(submit, form)
        sheet.findViewById<View>(R.id.submitOrderBtn).performClick()
        closeSheet(submit)
        awaitReplies()
        // The submit reply came after the sheet closed. No summary is started, yet the server
        // holds exactly one order, the one just submitted.
        assertNull(app.nextStartedActivity)
        assertEquals(1, api.getOrders(SharedObjects.accept, "1.0", SharedObjects.token, 1, 10).execute().body()!!.orders!!.size)
        assertFalse(submit.isFinishing)
    }

    /** J07 rule: rows that scroll out and back in keep their own field: a name is not shaped by the date row's mask, nor written into it. */
    @Test
    @Config(qualifiers = "h470dp")
    fun rowsScrolledOutAndBackKeepTheirOwnFields() {
        SharedObjects.setTermsStatus("exam_fee", true)
        val submit = openService(openDashboard(server, "09120000412"), 0, 1)
        val form = submit.findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        // Scrolling to the last row and back to row 0 pushes the top rows out and back in, so they
        // are rebound before anything is typed.
        row(form, form.adapter!!.itemCount - 1)
        row(form, 0)
        row(form, 0).findViewById<EditText>(R.id.content).setText("Ali Rezaei")
        row(form, 1).findViewById<EditText>(R.id.content).setText("19900131")
        assertEquals("Ali Rezaei", row(form, 0).findViewById<EditText>(R.id.content).text.toString())
        assertEquals("1990/01/31", row(form, 1).findViewById<EditText>(R.id.content).text.toString())
        // Form state lives in SharedObjects.forms. Each text field's default_value holds its typed
        // value, in row order, with the date stored already masked.
        assertEquals(listOf("Ali Rezaei", "1990/01/31"), SharedObjects.forms["exam_fee"]!!.TEXT!!.map { it.default_value })
    }

    /** J07 rule: a form opened again shows the protection code it was left with, switched on. */
    @Test
    fun reopenedFormShowsItsProtectionState() {
        val main = openDashboard(server, "09120000413")
        val first = openService(main, 1, 0)
        val protection = row(first.findViewById(R.id.ordersSubmitContainer), 3)
        // The switch is turned on and a code typed. The screen is then finished, and the same
        // service is opened again from the same dashboard.
        protection.findViewById<View>(R.id.protectionSwitch).performClick()
        protection.findViewById<EditText>(R.id.protectionCode).setText("4321")
        first.finish()
        val again = row(openService(main, 1, 0).findViewById(R.id.ordersSubmitContainer), 3)
        assertTrue(again.findViewById<SwitchCompat>(R.id.protectionSwitch).isChecked)
        assertTrue(again.findViewById<View>(R.id.protectionCodeLayout).isShown)
        assertEquals("4321", again.findViewById<EditText>(R.id.protectionCode).text.toString())
    }

    /**
     * Launches the launcher intent and returns the MainActivity that it starts.
     */
    private fun dashboard(): MainActivity {
        launch(launcherIntent())
        return followNext() as MainActivity
    }

    /**
     * group picks the row on the order tab, and service picks the row in the type dialog that row
     * opens.
     */
    private fun openService(main: MainActivity, group: Int, service: Int): OrderSubmitActivity {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.i_order
        // Waits until the order tab's view exists. Selecting the bottom navigation item shows the
        // tab, but not necessarily at once.
        awaitOnMain { main.findViewById<View>(R.id.orderContainer) != null }
        row(main.findViewById(R.id.orderContainer), group).findViewById<View>(R.id.bgImg).performClick()
        row(main.dialog<DialogOrderTypeFragment>().requireView().findViewById(R.id.ordersTypeContainer), service)
            .findViewById<View>(R.id.innerLayout).performClick()
        return followNext() as OrderSubmitActivity
    }

    /**
     * Goes through the order tab's all-orders button, the same route a user takes.
     */
    private fun openOrders(main: MainActivity): OrdersActivity {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.i_order
        awaitOnMain { main.findViewById<View>(R.id.allOrdersBtn) != null }
        main.findViewById<View>(R.id.allOrdersBtn).performClick()
        return followNext() as OrdersActivity
    }

    /** Dashboard → orders list → the newest order's details → its pay button; [methods] sets what the server offers. */
    private fun openPayment(methods: PaymentMethods.() -> Unit = {}): OrderPaymentActivity {
        // Opens a new dashboard every time, so the list is loaded after the orders created through
        // the API.
        val list = openOrders(dashboard()).findViewById<RecyclerView>(R.id.ordersContainer)
        // Applied after the dashboard and list have opened and before the details and payment
        // screens start, so the payment screen reads the changed flags.
        SharedObjects.paymentMethods.methods()
        // Row 0 is the newest order, the one apiOrder created last.
        row(list, 0).findViewById<View>(R.id.layout).performClick()
        val details = followNext()
        details.findViewById<View>(R.id.payBtn).performClick()
        return followNext() as OrderPaymentActivity
    }

    /** Taps the attach row, picks a small image on the crop screen and hands the crop result back. */
    private fun attachImage(submit: OrderSubmitActivity, attachRow: View) {
        // Granted before the tap, so tapping the attach row starts the crop screen directly.
        app.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        attachRow.findViewById<View>(R.id.layout).performClick()
        // The first started intent is the crop screen. Once launched, the crop screen starts its
        // own picker, which the later nextIntent returns.
        val cropIntent = nextIntent()
        val crop = launch(cropIntent)
        val image = File(crop.cacheDir, "passport.png")
        // An 8 by 6 pixel PNG is written to the crop screen's cache, small enough for a quick
        // decode.
        image.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(crop).receiveResult(nextIntent(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // handBack asserts that the crop screen finished after getting the picked file, and gives
        // its result to the submit screen.
        handBack(crop, submit)
    }

    /** Closes the receipt sheet at once, as its close button does, before any reply is handled. */
    private fun closeSheet(submit: AppCompatActivity) {
        // single() fails unless exactly one receipt sheet is attached.
        submit.supportFragmentManager.fragments.filterIsInstance<DialogOrderReceiptFragment>().single()
            .requireView().findViewById<View>(R.id.close).performClick()
        // Runs the dismissal now, before any reply can reach the sheet.
        submit.supportFragmentManager.executePendingTransactions()
    }

    private fun bill(submit: AppCompatActivity, form: RecyclerView): View {
        // The bill button sits in the form's last row.
        row(form, form.adapter!!.itemCount - 1).findViewById<View>(R.id.billBtn).performClick()
        val sheet = submit.dialog<DialogOrderReceiptFragment>().requireView()
        // The sheet's loading view goes away once the price reply is handled, so the texts read
        // afterwards are the server's.
        awaitOnMain { sheet.findViewById<View>(R.id.loading).visibility == View.GONE }
        return sheet
    }

    /** Hands [child]'s result to [parent], as the host does when the child finishes. */
    private fun handBack(child: Activity, parent: Activity) {
        // A child that did not finish would never have returned its result, so that counts as a
        // failure here.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // A condition that holds at once. Only what awaitOnMain does before its first check runs
        // here.
        awaitOnMain { true }
    }

    /** Plays the browser on the gateway page: follows its [outcome] link and opens the app's return link. */
    private fun browserReturns(browser: Intent, outcome: String): Activity {
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(gateway(browser.dataString!!, outcome)))
        // Resolves the return link to the app activity that handles it, and launches that activity
        // by its class name.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo
        return launch(view.setClassName(target.packageName, target.name))
    }

    private fun gateway(link: String, outcome: String): String {
        // The outcome word is appended to the gateway link. With redirects off, the Location
        // header, which is the app's return link, is read instead of followed.
        val c = URL("$link/$outcome").openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return c.getHeaderField("Location").also { c.disconnect() }
    }

    /** Tops the wallet up online as BalanceChargeActivity does, and pays at the gateway. */
    private fun topUp(price: String) =
        gateway(api.addFundsOnline(SharedObjects.accept, "1.0", SharedObjects.token, "ONLINE", "null", price)
            .execute().body()!!.gateway_link!!, "done")

    /** A perfect_money order of 20 USD (1,213,820 toman), created through the API. */
    private fun apiOrder(): Int = api.createOrderNoImg(SharedObjects.accept, "1.0", SharedObjects.token, "android|test",
        hashMapOf<String, Any?>("order_type" to "perfect_money", "amount" to "20", "currency" to "USD")).execute().body()!!.order!!.id!!

    private fun serverOrder(id: Int): OrdersItem =
        api.orderDetails(SharedObjects.accept, "1.0", SharedObjects.token, id).execute().body()!!.order!!

    private fun nextIntent(): Intent {
        var next: Intent? = null
        // Keeps the first intent found across polls, so a later poll cannot move on to the
        // activity after it.
        awaitOnMain { next = next ?: app.nextStartedActivity; next != null }
        return next!!
    }

    /** The row at [position], scrolled to only when it is off screen (a scroll re-anchors the list and rebinds its rows). */
    private fun row(list: RecyclerView, position: Int): View {
        // Pending adapter updates would leave view holder positions out of date.
        awaitOnMain { !list.hasPendingAdapterUpdates() }
        // Off-screen rows are scrolled to. Visible rows are left alone, so their views stay bound.
        if (list.findViewHolderForAdapterPosition(position) == null) list.scrollToPosition(position)
        awaitOnMain { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private inline fun <reified T : Fragment> AppCompatActivity.dialog(): T {
        var found: T? = null
        // Takes the first fragment of the type whose view exists, since a dialog that is still
        // being added has no view yet.
        awaitOnMain { found = supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; found != null }
        return found!!
    }

    /**
     * Hidden views are skipped together with their children. Blank texts are dropped, and the rest
     * are collected depth first in layout order.
     */
    private fun texts(v: View): List<String> =
        if (!v.isShown) emptyList()
        else (if (v is TextView && v.text.isNotBlank()) listOf(v.text.toString()) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())
}
