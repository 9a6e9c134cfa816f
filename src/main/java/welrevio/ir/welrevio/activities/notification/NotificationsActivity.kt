/*
 * Shows the user's notifications in a vertical list loaded from the web service, lets a swipe
 * delete an entry both on the server and in the list, and sends a tap either to an order screen, a
 * ticket screen or a detail dialog. The single adapter field is shared by the swipe callback, the
 * click listener and the network callbacks. Every request sends the accept header, app version and
 * token held in SharedObjects. setActivityContent attaches the adapter and click listener before
 * loadNotifications fills the list, and onResume re-fetches the account overview into
 * SharedObjects each time the screen becomes visible.
 */
package welrevio.ir.welrevio.activities.notification

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener

import kotlinx.android.synthetic.main.activity_notifications.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.order.OrderDetailsActivity
import welrevio.ir.welrevio.activities.ticketing.MessagingActivity
import welrevio.ir.welrevio.dialog.DialogNotificationFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.helper.SwipeToDeleteCallback
import welrevio.ir.welrevio.model.Notification
import welrevio.ir.welrevio.webservice.AccountOverviewResponse
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.NotificationsResponse
import welrevio.ir.welrevio.webservice.PublicResponse

/**
 * Of the ParentActivity hooks overridden here, only setContentViewActivity, setActivityContent and
 * setViewListeners do any work; the others are left empty.
 */
class NotificationsActivity : ParentActivity() {

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_notifications)
    }

    override fun getIntentData() {
    }

    override fun instantiateViews() {
    }

    override fun prepareToolbar() {
    }

    /**
     * The one adapter behind the list; loadNotifications replaces its items wholesale, and swipes
     * remove single items from it.
     */
    val adapter = HivaRecyclerAdapter()

    override fun setActivityContent() {
        container.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        container.adapter = adapter
        val swipeToDeleteCallback: ItemTouchHelper.Callback =
            object : SwipeToDeleteCallback(context) {
                // deleteNotification must run before removeItem, because it reads the Notification
                // at viewHolder.adapterPosition to get the id to send; after removal that position
                // would hold a different item or none. The row is removed locally right away,
                // whatever the server answers, so a failed delete only shows a toast and the row
                // stays gone until the list is loaded again.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    //Remove swiped item from list and notify the RecyclerView
                    deleteNotification(viewHolder)
                    val item = adapter.items[viewHolder.adapterPosition] as ItemBinder
                    adapter.removeItem(item)
                    adapter.notifyDataSetChanged()
                }
            }
        val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(container)
        // The spinner stays visible until a response or failure arrives; loadNotifications and
        // getAccountOverviewApi both hide it, so whichever answers first clears it.
        loading.visibility = View.VISIBLE


        // Registered for the Notification class, so only rows whose item is a Notification trigger
        // this listener.
        adapter.setOnItemClickListener(Notification::class.java,
            object : OnItemClickListener<Notification> {
                override fun onItemClicked(item: Notification, holder: ItemHolder) {
                    // A missing payload or a null entity makes the safe call yield null, so such
                    // notifications open the dialog, which gets the whole item serialized as JSON
                    // under NOTIFICATIONINFO.
                    if (item.payload?.entity == null) {
                        val bundle = Bundle()
                        bundle.putString("NOTIFICATIONINFO", Gson().toJson(item))
                        val dialogNotificationFragment = DialogNotificationFragment()
                        dialogNotificationFragment.arguments = bundle
                        dialogNotificationFragment.show(
                            supportFragmentManager,
                            dialogNotificationFragment.tag
                        )
                    } else {

                        // Routing is by the entity string: "ORDER" opens OrderDetailsActivity with
                        // ORDERID set to entity_id, "TICKET" opens MessagingActivity with
                        // TICKETID. Both also pass the notification id as text, so an id of 42
                        // arrives as "42". Any other entity value falls back to the same dialog as
                        // a null entity.
                        when (item.payload?.entity) {
                            "ORDER" -> {

                                val intent =
                                    Intent(context, OrderDetailsActivity::class.java)
                                intent.putExtra("ORDERID", item.payload!!.entity_id)
                                intent.putExtra("notification_id", item.id.toString())
                                startActivity(intent)
                            }
                            "TICKET" -> {

                                val intent =
                                    Intent(context, MessagingActivity::class.java)
                                intent.putExtra("TICKETID", item.payload!!.entity_id)
                                intent.putExtra("notification_id", item.id.toString())
                                startActivity(intent)
                            }
                            else -> {
                                val bundle = Bundle()
                                bundle.putString("NOTIFICATIONINFO", Gson().toJson(item))
                                val dialogNotificationFragment = DialogNotificationFragment()
                                dialogNotificationFragment.arguments = bundle
                                dialogNotificationFragment.show(
                                    supportFragmentManager,
                                    dialogNotificationFragment.tag
                                )
                            }
                        }
                    }
                }
            })
        // Called last, so the adapter and click listener are already in place when the response
        // fills the list.
        loadNotifications()
    }


    override fun refreshContent() {
    }

    override fun setViewListeners() {
        //on click listeners go here
        back.setOnClickListener { onBackPressed() }
    }
    /**
     * The `!!` on the id throws if the swiped Notification has no id.
     */
    private fun deleteNotification(viewHolder: RecyclerView.ViewHolder) {

        ApiHelper.myApiInterface.deleteNotification(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            (adapter.items[viewHolder.adapterPosition] as Notification).id!!
        ).enqueue(object : Callback<PublicResponse?> {
            override fun onResponse(
                call: Call<PublicResponse?>,
                response: Response<PublicResponse?>
            ) {
                // Only a body whose error is exactly 0 counts as success and shows the snackbar; a
                // null or non-zero error shows the server's messages in a toast. A response
                // without a body goes to ErrorHandler.
                if (response.body() != null) {
                    //qualified
                    if (response.body()!!.error == null || response.body()!!.error != 0) {
                        Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Snackbar.make(mainLayout, "item deleted", Snackbar.LENGTH_SHORT).show()
                    }
                } else ErrorHandler.handle(response.errorBody())
            }

            // Network or parsing failure: only a toast is shown, and the row already removed from
            // the list is not put back.
            override fun onFailure(call: Call<PublicResponse?>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * Fetches the full notification list once, when the activity content is set up; the list is
     * not reloaded later in this activity.
     */
    private fun loadNotifications() {
        ApiHelper.myApiInterface.getNotifications(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        ).enqueue(object : Callback<NotificationsResponse?> {

            override fun onResponse(
                call: Call<NotificationsResponse?>,
                response: Response<NotificationsResponse?>
            ) {
                // Hidden before the body is checked, so the spinner clears on every kind of
                // response.
                loading.visibility = View.GONE
                // Unlike the other calls here, a response without a body is not passed to
                // ErrorHandler; the list just stays empty.
                if (response.body() != null) {
                    //qualified
                    if (response.body()!!.error == null || response.body()!!.error != 0) {
                        Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {

                        // The list is replaced only when error is 0 and the notifications field is
                        // non-null; otherwise the adapter keeps its current items.
                        if (response.body()!!.notifications != null) {
                            //load notifications here
                            adapter.items = response.body()!!.notifications
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<NotificationsResponse?>, t: Throwable) {
                loading.visibility = View.GONE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })

    }

    /**
     * Runs on first display and again on each return, for example after coming back from an order
     * or ticket screen, so the stored overview is refreshed each time.
     */
    override fun onResume() {
        super.onResume()
        getAccountOverviewApi()
    }
    /**
     * Requests the account overview, passing "account_overview" as the fourth argument. On success
     * the result is stored in SharedObjects.accountOverview for other code to read.
     */
    private fun getAccountOverviewApi() {
        ApiHelper.myApiInterface.getAccountOverview(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            "account_overview"
        ).enqueue(object : Callback<AccountOverviewResponse?> {

            override fun onResponse(
                call: Call<AccountOverviewResponse?>,
                response: Response<AccountOverviewResponse?>
            ) {
                loading.visibility = View.GONE
                if (response.body() != null) {
                    //qualified
                    if (response.body()!!.error == null || response.body()!!.error != 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        //store the account overview
                        SharedObjects.accountOverview = response.body()!!.account_overview!!
                    }
                } else {
                    //errors
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<AccountOverviewResponse?>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
    /**
     * Sets the given notification's status to "OPENED" on the server, then re-fetches the account
     * overview on success. The `!!` throws if id is null.
     */
    private fun setNotificationOpened(id: String?) {

        ApiHelper.myApiInterface.updateNotificationStatus(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            id!!, "OPENED"
        ).enqueue(object : Callback<PublicResponse?> {
            override fun onResponse(
                call: Call<PublicResponse?>,
                response: Response<PublicResponse?>
            ) {
                if (response.body() != null) {
                    //qualified
                    if (response.body()!!.error == null || response.body()!!.error != 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        getAccountOverviewApi()
                    }
                } else {
                    //errors
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PublicResponse?>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
