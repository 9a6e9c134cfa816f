/*
 * Shows one support ticket's conversation and lets the user reply to it or close it. The ticket
 * comes from intent extras, either as a JSON-serialized Ticket or as just its id plus a
 * notification id, and that id feeds every ticket request. Loading fetches the details over
 * Retrofit, rebuilds the list with the ticket body first and its replies after, shows or hides the
 * close button by status, and then reports the ticket as seen. A successful reply triggers the
 * same reload, and a successful close finishes the activity. Every callback counts a body as
 * successful only when its error equals 0; any other value, including null, toasts the server's
 * messages, and a response with no body goes to ErrorHandler.
 */
package welrevio.ir.welrevio.activities.ticketing

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.helper.KeyboardHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Ticket
import welrevio.ir.welrevio.model.TicketDetails
import welrevio.ir.welrevio.model.TicketReply
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.PublicResponse
import welrevio.ir.welrevio.webservice.TicketDetailsResponse

class MessagingActivity : ParentActivity() {

    /**
     * Either replaced whole by the JSON extra or filled in with only its id by getIntentData; the
     * id must be non-null before any request runs, because each request reads it with !!.
     */
    var ticket: Ticket = Ticket()
    /**
     * One adapter instance is kept for the activity's lifetime, and loadMessages clears and
     * refills it on each reload instead of creating a new one.
     */
    var messagesAdapter: HivaRecyclerAdapter = HivaRecyclerAdapter()

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_messaging)
    }

    override fun prepareToolbar() {

    }

    override fun refreshContent() {

    }

    override fun setActivityContent() {
        // The spinner starts visible and is hidden by getTicketDetails' callback on every outcome.
        findViewById<SpinKitView>(R.id.loading).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.messagesContainer).layoutManager =
            LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.messagesContainer).adapter = messagesAdapter
        getTicketDetails()
    }

    override fun instantiateViews() {
        // Falls back to an empty title when the ticket has no department, as happens when only the
        // id was passed.
        findViewById<TextView>(R.id.titleAction).text = ticket.department ?: ""
    }

    override fun getIntentData() {
        // Opened from a notification: only the ticket id is passed
        if (intent.getStringExtra("TICKETID") != null) {
            // The extra must be a decimal integer string; otherwise toInt throws
            // NumberFormatException.
            ticket.id = intent.getStringExtra("TICKETID").toInt()
            // This path expects a notification_id extra as well, since setNotificationOpened reads
            // its argument with !!.
            setNotificationOpened(intent.getStringExtra("notification_id"))
        } else
            ticket = Gson().fromJson<Ticket>(intent.getStringExtra("ticket"), Ticket::class.java)

    }

    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.closeTicket).setOnClickListener {
            closeTicketFun()
        }

        findViewById<ImageView>(R.id.replyBtn).setOnClickListener {
            replyTicketFun()
        }

        // Attachment taps from reply rows open the attachment's URL in whatever app handles
        // ACTION_VIEW for it.
        messagesAdapter.setItemsListener(TicketReply::class.java, object : TicketReply.ClickedListener {
            override fun downloadListener(ticketReply: TicketReply) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ticketReply.attachment))
                startActivityForResult(intent, 0)
            }
        })
    }

    private fun replyTicketFun() {
        // The keyboard is closed first so the spinner and any toast are not hidden behind it.
        KeyboardHelper.CloseKeyBorad(context)
        findViewById<SpinKitView>(R.id.loading).visibility = View.VISIBLE
        val call: Call<PublicResponse> = ApiHelper.myApiInterface.replyTicket(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            ticket.id!!,
            findViewById<EditText>(R.id.message_edt).text.toString()
        )
        call.enqueue(object : Callback<PublicResponse> {
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                if (response.body() != null) {
                    // A null error counts as failure just like a non-zero one; only error == 0
                    // goes on to clear the input and reload.
                    if (response.body()!!.error == null || response.body()!!.error != 0) {
                        findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        // The input is cleared only after the server accepts the reply, and the
                        // thread is then reloaded so the new reply appears; the spinner stays
                        // visible until loadMessages hides it.
                        findViewById<EditText>(R.id.message_edt).setText("")
                        getTicketDetails()
                    }
                } else {
                    // Without a body the spinner would stay visible, so it is hidden before the
                    // error body is handed on.
                    findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                    ErrorHandler.handle(response.errorBody())
                }
            }

            // A network failure hides the spinner too, before its toast.
            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun closeTicketFun() {
        val call: Call<PublicResponse> = ApiHelper.myApiInterface.closeTicket(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            ticket.id!!
        )
        call.enqueue(object : Callback<PublicResponse> {
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                if (response.body() != null) {
                    // On failure the activity stays open so the user can retry.
                    if (response.body()!!.error == null || response.body()!!.error != 0)
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    else {
                        // The long toast is shown before finish() so the confirmation stays
                        // visible after the screen closes.
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_LONG)
                            .show()
                        finish()
                    }
                } else ErrorHandler.handle(response.errorBody())
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun getTicketDetails() {
        val call: Call<TicketDetailsResponse> = ApiHelper.myApiInterface.getTicketDetails(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            ticket.id!!
        )
        call.enqueue(object : Callback<TicketDetailsResponse> {
            override fun onResponse(call: Call<TicketDetailsResponse>, response: Response<TicketDetailsResponse>) {
                // The spinner ends on every outcome, not only when the thread loads.
                findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                if (response.body() != null) {
                    if (response.body()!!.error == null || response.body()!!.error != 0)
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    else {
                        // The button toggle and the seen report run only after a successful load,
                        // never after an error or a missing body.
                        loadMessages(response.body()!!.ticket)

                        // The status check is case-sensitive and exact: only "COMPLETED" hides the
                        // close button, and any other value or a null ticket shows it.
                        if (response.body()!!.ticket?.status == "COMPLETED")
                            findViewById<TextView>(R.id.closeTicket).visibility = View.GONE
                        else
                            findViewById<TextView>(R.id.closeTicket).visibility = View.VISIBLE

                        // Runs after every successful load, so each reply that triggers a reload
                        // also reports the ticket as seen again.
                        setTicketSeen()
                    }

                } else ErrorHandler.handle(response.errorBody())
            }

            override fun onFailure(call: Call<TicketDetailsResponse>, t: Throwable) {
                findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setTicketSeen() {
        val call: Call<PublicResponse> = ApiHelper.myApiInterface.setTicketSeen(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            ticket.id!!
        )
        call.enqueue(object : Callback<PublicResponse> {
            // Nothing happens on success; only failures surface to the user.
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.error == null || response.body()!!.error != 0)
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                } else ErrorHandler.handle(response.errorBody())
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadMessages(ticketDetails: TicketDetails?) {
        // Clearing first keeps each reload from appending duplicates of messages already shown.
        messagesAdapter.clearItems()
        // Hidden again here because replyTicketFun leaves the spinner on while the reload runs.
        findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
        // The ticket's own content is shown as the first message
        messagesAdapter.addItem(
            TicketReply(
                ticketDetails?.id, ticketDetails?.content, ticketDetails?.attachment, false,
                ticketDetails?.creator, ticketDetails?.created_at, ticketDetails?.created_ago
            )
        )
        // A ticket with null replies still shows its opening message as the only item.
        val replies = ticketDetails?.replies
        if (replies != null) {
            for (reply in replies) {
                messagesAdapter.addItem(reply)
            }
        }
        // The whole list is re-bound at once, because items were cleared and re-added without
        // per-item notifications.
        messagesAdapter.notifyDataSetChanged()
        // The list always holds at least the opening message, so the target is never negative; for
        // example, 3 replies give 4 items and a scroll to position 3, the newest reply.
        findViewById<RecyclerView>(R.id.messagesContainer).smoothScrollToPosition(messagesAdapter.itemCount - 1)
    }

    private fun setNotificationOpened(id: String?) {
        // Marks the notification that launched this screen as "OPENED"; it is only called from the
        // TICKETID branch of getIntentData.
        val call: Call<PublicResponse> = ApiHelper.myApiInterface.updateNotificationStatus(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            id!!,
            "OPENED"
        )
        call.enqueue(object : Callback<PublicResponse> {
            // As with setTicketSeen, success is silent and only failures raise a toast or go to
            // ErrorHandler.
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                if (response.body() != null) {
                    if (response.body()!!.error == null || response.body()!!.error != 0)
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                } else ErrorHandler.handle(response.errorBody())
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
