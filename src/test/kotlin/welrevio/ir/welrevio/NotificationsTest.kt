/*
 * Robolectric tests for notifications, support tickets and push-opened screens, run against a
 * fresh server for each test. seedNotifications leaves the server with three notifications, keyed
 * by entity, and the tests read their status back through the API to check that opening a row
 * marked it OPENED. next keeps each activity's controller, so the test can pause the screen
 * underneath while another is shown and resume it afterwards. The remaining helpers read the tab
 * badge, find dialogs, pick a department, replay the crop flow and swipe a row.
 */
package welrevio.ir.welrevio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import q.rorbin.badgeview.QBadgeView
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.order.OrderDetailsActivity
import welrevio.ir.welrevio.activities.ticketing.MessagingActivity
import welrevio.ir.welrevio.activities.ticketing.TicketsActivity
import welrevio.ir.welrevio.dialog.DialogDepartmentSelectorFragment
import welrevio.ir.welrevio.dialog.DialogNotificationFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** J20 notifications, J21 support tickets, J25 push entry; and the server's refusals they rest on. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * JUnit creates a new instance per test, so each test starts with its own server.
     */
    private val server = startServer()

    @After fun stop() = server.stop()

    /**
     * A getter, so after a test swaps ApiHelper.myApiInterface the helper calls below use the
     * swapped interface.
     */
    private val api get() = ApiHelper.myApiInterface
    private val v = "1.0"

    @Test
    fun notificationsOpenTheirTargetsAndSwipeDeletes() {
        val ids = seedNotifications("09120000701")
        launch(launcherIntent())
        val mainC = next()
        val main = mainC.get() as MainActivity
        // Persian digit four, matching the seed data.
        assertEquals("۴", badge(main)) // one open ticket + three unseen notifications
        // Bottom navigation item 4 holds both the badge and the notifications entry.
        main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).getBottomNavigationItemView(4).performClick()
        awaitOnMain { main.findViewById<View>(R.id.notifications) != null }
        main.findViewById<View>(R.id.notifications).performClick()
        // The dashboard is paused while the list is in front and resumed near the end, so its
        // badge can be checked again.
        mainC.pause()
        val listC = next()
        val list = listC.get() as FragmentActivity
        val rv = list.findViewById<RecyclerView>(R.id.container)
        // One row per seeded notification.
        awaitOnMain { rv.childCount == 3 }
        assertTrue(visibleTexts(list).containsAll(listOf("سفارش ثبت شد", "پاسخ تیکت", "به ولریو خوش آمدید")))

        rv.getChildAt(2).performClick() // newest first; the oldest, the greeting, is a NOTIFICATION → dialog
        awaitOnMain { status(ids.getValue("NOTIFICATION")) == "OPENED" }
        val dialog = notificationDialog(list)
        assertEquals("به ولریو خوش آمدید", dialogTexts(dialog.requireView())[0])
        dialog.dismiss()

        rv.getChildAt(0).performClick() // ORDER → its details
        // The list is paused while order details are shown and resumed after they finish, as it
        // would be on a device.
        listC.pause()
        val order = next().get()
        assertTrue(order is OrderDetailsActivity)
        awaitOnMain { visibleTexts(order).any { it.startsWith("سفارش 1001") } && status(ids.getValue("ORDER")) == "OPENED" }
        order.finish()
        listC.resume()

        rv.getChildAt(1).performClick() // TICKET → the conversation
        listC.pause()
        val chat = next().get()
        assertTrue(chat is MessagingActivity)
        awaitOnMain { visibleTexts(chat).any { it.contains("بررسی شد") } && status(ids.getValue("TICKET")) == "OPENED" }
        chat.finish()
        listC.resume()
        // Once all three notifications are opened, the unseen count drops to zero.
        awaitOnMain { SharedObjects.accountOverview.unseen_notification == 0 }

        // Row 2 is the greeting; the swipe must remove it both from the adapter and from the
        // server.
        swipe(rv, 2)
        awaitOnMain { rv.adapter!!.itemCount == 2 && notifications().size == 2 }
        assertTrue(notifications().none { it.id == ids.getValue("NOTIFICATION") })
        list.finish()
        mainC.resume()
        assertEquals("۱", badge(main)) // only the open ticket is left
    }

    @Test
    fun ticketWithAttachmentIsAnsweredRepliedSeenAndClosed() {
        val main = openDashboard(server, "09120000702")
        main.findViewById<View>(R.id.inProgressTicketsLayout).performClick()
        val tickets = next().get() as TicketsActivity
        // Department row 1; its name shows in the new ticket's row below.
        chooseDepartment(tickets, 1)
        tickets.findViewById<EditText>(R.id.subjectEdt).setText("پرداخت ناموفق")
        tickets.findViewById<EditText>(R.id.contentEdt).setText("مبلغ کسر شد")
        tickets.findViewById<View>(R.id.attachBtn).performClick()
        // Must follow the attach click directly, because it waits for the crop intent that the
        // click started.
        attachPicture(tickets)
        tickets.findViewById<View>(R.id.sendBtn).performClick()
        val rv = tickets.findViewById<RecyclerView>(R.id.ticketsContainer)
        awaitOnMain { rv.childCount == 1 }
        assertEquals("تیکت شما ثبت شد", ShadowToast.getTextOfLatestToast())
        assertTrue(visibleTexts(tickets).containsAll(listOf("امور مالی", "پرداخت ناموفق")))
        // A clerk reply raises unread_replies to one; opening the chat must bring it back to zero.
        server.clerkReply(1, "در حال بررسی است")
        assertEquals(1, serverTickets().single().unread_replies)

        rv.getChildAt(0).performClick()
        val chat = next().get()
        val msgs = chat.findViewById<RecyclerView>(R.id.messagesContainer)
        awaitOnMain { msgs.childCount == 2 && serverTickets().single().unread_replies == 0 }
        // The reply row adds a support prefix and a trailing space to the clerk's text.
        assertTrue(visibleTexts(chat).containsAll(listOf("مبلغ کسر شد", "پشتیبانی : در حال بررسی است ")))
        // The opening message carries the attachment, so its download control shows.
        assertEquals(View.VISIBLE, msgs.getChildAt(0).findViewById<View>(R.id.download).visibility) // the attachment
        chat.findViewById<EditText>(R.id.message_edt).setText("ممنون")
        chat.findViewById<View>(R.id.replyBtn).performClick()
        awaitOnMain { msgs.childCount == 3 }
        assertTrue(visibleTexts(chat).contains("ممنون"))
        chat.findViewById<View>(R.id.closeTicket).performClick()
        awaitOnMain { chat.isFinishing }
        // Closing from the chat sets the ticket's status on the server to COMPLETED.
        assertEquals("COMPLETED", serverTickets().single().status)
    }

    @Test
    fun pushOpensOrderTicketOrNotificationAfterStartup() {
        val ids = seedNotifications("09120000703")
        // Each entity gets its own launch; the NOTIFICATION push has no entity_id, and
        // notification_id comes from the seeded map.
        for ((entity, entityId) in listOf("ORDER" to "1001", "TICKET" to "1", "NOTIFICATION" to null)) {
            launch(launcherIntent().putExtra("entity", entity).putExtra("entity_id", entityId)
                .putExtra("notification_id", ids.getValue(entity).toString()).putExtra("title", "عنوان").putExtra("message", "متن"))
            val main = next().get() as MainActivity
            // For a NOTIFICATION the dialog shows the push title and message from the intent
            // extras.
            when (entity) {
                "ORDER" -> assertTrue(next().get() is OrderDetailsActivity)
                "TICKET" -> assertTrue(next().get() is MessagingActivity)
                else -> assertEquals(listOf("عنوان", "متن"), dialogTexts(notificationDialog(main).requireView()))
            }
            awaitOnMain { status(ids.getValue(entity)) == "OPENED" }
        }
    }

    @Test
    fun serverRefusesTicketWithoutSubjectAndReplyToClosedTicket() {
        // Setup through the API: a ticket in department 2, closed at once as ticket id 1, so the
        // chat below opens an already closed ticket.
        val token = storedSession(server, "09120000704")
        api.sendTicket(SharedObjects.accept, v, token, 2, "قدیمی", "حل شد").execute()
        api.closeTicket(SharedObjects.accept, v, token, 1).execute()
        launch(launcherIntent())
        val main = next().get()
        main.findViewById<View>(R.id.inProgressTicketsLayout).performClick()
        val tickets = next().get() as TicketsActivity
        // No subject is entered, so the server refuses the ticket and still holds only the earlier
        // one.
        chooseDepartment(tickets, 0)
        tickets.findViewById<EditText>(R.id.contentEdt).setText("بدون موضوع")
        tickets.findViewById<View>(R.id.sendBtn).performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "موضوع تیکت را وارد کنید" }
        assertEquals(1, serverTickets().size)

        val rv = tickets.findViewById<RecyclerView>(R.id.ticketsContainer)
        awaitOnMain { rv.childCount == 1 }
        rv.getChildAt(0).performClick()
        val chat = next().get()
        awaitOnMain { chat.findViewById<RecyclerView>(R.id.messagesContainer).childCount == 1 }
        // A closed ticket hides the close button.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.closeTicket).visibility)
        chat.findViewById<EditText>(R.id.message_edt).setText("هنوز مشکل دارم")
        chat.findViewById<View>(R.id.replyBtn).performClick()
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "این تیکت بسته شده است" }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.loading).visibility)
        // The refused reply leaves the spinner hidden and stores no reply on the server.
        assertEquals(0, serverTickets().single().total_replies)
    }

    /** J21 rule: ticket details the server refuses, or a reply the network drops, end the spinner. */
    @Test
    fun refusedTicketOrDroppedReplyEndsTheSpinner() {
        storedSession(server, "09120000706")
        // Ticket 9 and notification 999 do not exist for this user, so loading the ticket is
        // refused.
        val chat = launch(Intent(RuntimeEnvironment.getApplication(), MessagingActivity::class.java)
            .putExtra("TICKETID", "9").putExtra("notification_id", "999"))
        awaitReplies()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.loading).visibility)
        // From here on the reply call fails with a "network down" error while the other calls
        // still reach the server.
        ApiHelper.myApiInterface = failingApi("reply")
        chat.findViewById<EditText>(R.id.message_edt).setText("سلام")
        chat.findViewById<View>(R.id.replyBtn).performClick()
        awaitReplies()
        assertEquals("network down", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, chat.findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun pushWithUnknownNotificationIdShowsItAndTheServerError() {
        storedSession(server, "09120000705")
        // Notification 999 is unknown: the dialog still shows the push extras, and the server's
        // not-found error arrives as a toast.
        launch(launcherIntent().putExtra("entity", "NOTIFICATION").putExtra("notification_id", "999")
            .putExtra("title", "اطلاعیه").putExtra("message", "سرویس جدید"))
        val main = next().get() as MainActivity
        assertEquals(listOf("اطلاعیه", "سرویس جدید"), dialogTexts(notificationDialog(main).requireView()))
        awaitOnMain { ShadowToast.getTextOfLatestToast() == "اعلان یافت نشد" }
    }

    /** Registers [mobile] with a stored session (the server greets it with a NOTIFICATION), then adds an ORDER and a TICKET one: entity → notification id. */
    private fun seedNotifications(mobile: String): Map<String, Int> {
        val t = storedSession(server, mobile)
        // Ticket 1 and the clerk's reply produce the TICKET notification, and the order below
        // produces the ORDER one.
        api.sendTicket(SharedObjects.accept, v, t, 1, "ورود", "وارد نمی‌شوم").execute()
        server.clerkReply(1, "بررسی شد")
        api.createOrderNoImg(SharedObjects.accept, v, t, "android", hashMapOf<String, Any?>("order_type" to "paypal_payment",
            "product_link" to "https://shop.example.com/a", "amount" to "10", "currency" to "USD")).execute()
        // Keyed by entity, so a second notification of the same entity would replace the first; a
        // notification without a payload throws.
        return notifications().associate { it.payload!!.entity!! to it.id!! }
    }

    /**
     * Uses SharedObjects.token, so it works only after storedSession has saved a session.
     */
    private fun notifications() = api.getNotifications(SharedObjects.accept, v, SharedObjects.token).execute().body()!!.notifications!!

    /**
     * single throws if the id is missing, for example after the notification was deleted.
     */
    private fun status(id: Int) = notifications().single { it.id == id }.status

    private fun serverTickets() = api.getTickets(SharedObjects.accept, v, SharedObjects.token).execute().body()!!.tickets!!

    /** Like followNext, but keeps the controller so the test can pause and resume it as the host would. */
    private fun next(): ActivityController<out Activity> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var i: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the elvis keeps the first one
        // found instead of losing it on a later retry.
        awaitOnMain { i = i ?: app.nextStartedActivity; i != null }
        // The class comes from the intent's component; setup takes the activity up to resumed and
        // visible.
        return Robolectric.buildActivity(Class.forName(i!!.component!!.className).asSubclass(Activity::class.java), i).setup()
    }

    /**
     * The badge is a QBadgeView added as a child of the item view; single fails when the badge is
     * missing or duplicated.
     */
    private fun badge(main: Activity) = main.findViewById<BottomNavigationViewEx>(R.id.bottom_navigation)
        .getBottomNavigationItemView(4).let { item -> (0 until item.childCount).map(item::getChildAt) }
        .filterIsInstance<QBadgeView>().single().text.toString()

    private fun notificationDialog(host: FragmentActivity): DialogNotificationFragment {
        awaitOnMain { host.supportFragmentManager.fragments.any { it is DialogNotificationFragment } }
        return host.supportFragmentManager.fragments.filterIsInstance<DialogNotificationFragment>().single()
    }

    /**
     * Title first, then content, matching the expected lists above.
     */
    private fun dialogTexts(view: View) = listOf(R.id.title, R.id.content).map { view.findViewById<TextView>(it).text.toString() }

    private fun chooseDepartment(tickets: TicketsActivity, row: Int) {
        tickets.findViewById<View>(R.id.departmentSelect).performClick()
        awaitOnMain { tickets.supportFragmentManager.fragments.any { it is DialogDepartmentSelectorFragment } }
        val rv = tickets.supportFragmentManager.fragments.filterIsInstance<DialogDepartmentSelectorFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.departmentContainer)
        // The selector lists three departments.
        awaitOnMain { rv.childCount == 3 }
        rv.getChildAt(row).performClick()
        // Picking a row dismisses the selector before the test goes on.
        awaitOnMain { tickets.supportFragmentManager.fragments.none { it is DialogDepartmentSelectorFragment } }
    }

    /** Plays the crop screen the attach button starts: the picker answers with a small picture, the crop result goes back to [parent]. */
    private fun attachPicture(parent: Activity) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var cropIntent: Intent? = null
        awaitOnMain { cropIntent = cropIntent ?: app.nextStartedActivity; cropIntent != null }
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        // Setting up the crop screen starts a picker, whose GET_CONTENT intent is taken here.
        val pick = app.nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val png = File(parent.cacheDir, "receipt.png")
        FileOutputStream(png).use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture goes to the crop screen as the picker's result, and the crop screen's own
        // result is then handed to parent as if it had finished.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        shadowOf(parent).receiveResult(cropIntent!!, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /** Drags row [row] of [rv] across the whole list width, as a finger would, and lets the swipe animation end. */
    private fun swipe(rv: RecyclerView, row: Int) {
        // Touches are placed at the row's vertical centre.
        val y = rv.getChildAt(row).let { it.top + it.height / 2f }
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) =
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10L, action, 5f + rv.width * step / 10f, y, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
        send(MotionEvent.ACTION_UP, 10)
        // One second of looper time lets the swipe animation and onSwiped finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
