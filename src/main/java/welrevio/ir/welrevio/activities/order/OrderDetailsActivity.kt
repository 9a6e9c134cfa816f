/*
 * Shows one order's details on screen. The order comes in one of two ways: a Gson-serialized
 * OrdersItem in the "orderDetails" extra, or an "ORDERID" string that is fetched from the API.
 * Both paths end in loadData, which fills the header, status badge, detail list, voucher rows,
 * admin answer and attachment list from the shared orderItem field. When the screen is opened by
 * id, it also reports the notification as opened, unless FastSave's "PAYRESULT" flag is true. The
 * pay button hands the same serialized order to OrderPaymentActivity. If PAYRESULT is true on
 * return, this screen finishes with result code 140 and the order id.
 */
package welrevio.ir.welrevio.activities.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.appizona.yehiahd.fastsave.FastSave
import com.bumptech.glide.Glide
import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener

import kotlinx.android.synthetic.main.activity_order_details.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Attachment
import welrevio.ir.welrevio.model.OrderDetails
import welrevio.ir.welrevio.model.OrdersItem
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.OrderDetailsResponse
import welrevio.ir.welrevio.webservice.PublicResponse

class OrderDetailsActivity : ParentActivity() {
    /**
     * Holds the order being shown. It is set from the intent extra or from the API response,
     * always just before loadData runs.
     */
    var orderItem: OrdersItem? = null

    override fun setViewListeners() {
        back.setOnClickListener { onBackPressed() }

        // Uses the same "orderDetails" key that getIntentData reads, so OrderPaymentActivity gets
        // the order in the same JSON form. onActivityResult does not check request code 0.
        payBtn.setOnClickListener {
            val intent = Intent(context, OrderPaymentActivity::class.java)
            intent.putExtra("orderDetails", Gson().toJson(orderItem))
            startActivityForResult(intent, 0)
        }
    }

    override fun getIntentData() {
        // A serialized order is rendered at once with no network call. Otherwise the order is
        // fetched by id and loadData runs later from the callback.
        if (intent.getStringExtra("orderDetails") != null) {
            orderItem = Gson().fromJson(intent.getStringExtra("orderDetails"), OrdersItem::class.java)
            loadData()
        } else {
            val orderId = intent.getStringExtra("ORDERID")
            // Integer.parseInt throws if the "ORDERID" extra is missing or is not a decimal
            // integer, such as "12a".
            getOrderItemData(Integer.parseInt(orderId))
            // The notification is marked opened only when FastSave returns false for "PAYRESULT".
            // This route also needs a "notification_id" extra, because setNotificationOpened
            // asserts it is non-null.
            if (!FastSave.getInstance().getBoolean("PAYRESULT")) {
                setNotificationOpened(intent.getStringExtra("notification_id"))
            }
        }
    }

    /**
     * Shows the loading overlay, then enqueues the request asynchronously. Each of the three
     * outcomes hides the overlay: success calls loadData, a server error shows its messages, and a
     * transport failure shows the exception message.
     */
    private fun getOrderItemData(id: Int) {
        loadingLayout.visibility = View.VISIBLE
        ApiHelper.myApiInterface.orderDetails(SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token,
                id).enqueue(object : Callback<OrderDetailsResponse> {
            override fun onResponse(call: Call<OrderDetailsResponse>, response: Response<OrderDetailsResponse>) {
                // The loading overlay is hidden on every outcome, so an error does not leave the
                // screen on the spinner.
                loadingLayout.visibility = View.GONE
                // In Retrofit a null body means a non-2xx response, so the raw error body goes to
                // ErrorHandler instead.
                if (response.body() != null) {
                    // An error code of 0 means success. Any other value shows the server's
                    // messages and leaves the screen empty.
                    if (response.body()!!.error == 0) {
                        orderItem = response.body()!!.order
                        loadData()

                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                loadingLayout.visibility = View.GONE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadData() {

        // The pay button is shown only when paid is explicitly false. Nothing here hides it, so in
        // the other cases it keeps its layout visibility.
        if (orderItem?.paid != null && !orderItem?.paid!!) {
            payBtn.visibility = View.VISIBLE
        }
        if (orderItem?.icon != null) {
            Glide.with(context).load(orderItem!!.icon).into(logo)
        }
        orderTitle.text = orderItem?.title ?: ""
        orderCode.text = "سفارش ${orderItem?.id} "
        orderStatus.text = orderItem?.status_present ?: ""
        // Maps each known status string to a badge background. A null or unknown status, such as
        // "REFUNDED", falls back to the canceled drawable.
        orderStatus.background = when (orderItem?.status) {
            "PENDING" -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_pending)
            }
            "PROCESSING" -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_processing)
            }
            "CANCELED" -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
            }
            "DONE" -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_done)
            }
            "SUSPENDED" -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_suspended)
            }
            else -> {
                ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
            }
        }
        // Overrides the status background chosen above: any unpaid order shows the not-paid badge
        // whatever its status. A null paid value keeps the status background, as above.
        if (orderItem?.paid == false) {
            orderStatus.background = ContextCompat.getDrawable(context, R.drawable.bg_account_status_not_paid)
        }
        // A new adapter is built on each call, so rendering again replaces the rows instead of
        // adding to them.
        val adapter = HivaRecyclerAdapter()
        container.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        container.adapter = adapter
        if (orderItem?.details != null) {
            // voucher entries are shown in their own layouts below
            orderItem?.details?.forEach { detail ->
                if (detail.key != "voucher_num" && detail.key != "voucher_code") {
                    adapter.addItem(OrderDetails(label = detail.value.label, present = detail.value.present, key = detail.key))
                }
            }
        }
        adapter.notifyDataSetChanged()



        // The voucher-number row is shown only when the details map has a "voucher_num" entry. It
        // shows that entry's label and present value, and is otherwise hidden.
        if (orderItem?.details?.get("voucher_num") != null) {
            voucherNumberLayout.visibility = View.VISIBLE
            voucherNumberTitle.text = orderItem?.details?.get("voucher_num")!!.label
            voucherNumber.text = orderItem?.details?.get("voucher_num")!!.present
        } else {
            voucherNumberLayout.visibility = View.GONE
        }
        // Same as above for "voucher_code": the row is shown with its label and value only when
        // the entry exists.
        if (orderItem?.details?.get("voucher_code") != null) {
            voucherCodeLayout.visibility = View.VISIBLE
            voucherCodeTitle.text = orderItem?.details?.get("voucher_code")!!.label
            voucherCode.text = orderItem?.details?.get("voucher_code")!!.present
        } else {
            voucherCodeLayout.visibility = View.GONE
        }
        // Copies the voucher code TextView's current text to the clipboard. The toast repeats the
        // copy button's own label.
        copyVoucherCode.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("voucher_code", voucherCode.text.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "${copyVoucherCode.text} copied", Toast.LENGTH_SHORT).show()
        }
        // Same as above for the voucher number.
        copyVoucherNumber.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("voucher_num", voucherNumber.text.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, "${copyVoucherNumber.text} copied", Toast.LENGTH_SHORT).show()
        }

        adapter.setItemsListener(OrderDetails::class.java, object : OrderDetails.ClickListener {
            override fun linkCLicked(item: OrderDetails) {
                // Only detail rows whose key contains "product_link" react to clicks. Their
                // present value is opened as a URI with ACTION_VIEW. The `!!` throws if the item's
                // key is null.
                if (item.key?.contains("product_link")!!) {
                    val uri = Uri.parse(item.present)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }
        })
        // The admin answer block is shown only when a description exists. Nothing here hides it
        // again.
        if (orderItem?.admin_description != null) {
           adminAttach.visibility = View.VISIBLE
            adminAnswer.text = orderItem?.admin_description
        }
        val attachmentsAdapter = HivaRecyclerAdapter()
        attachmentContainer.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        attachmentContainer.adapter = attachmentsAdapter
        // Each attachment map entry becomes an Attachment row, with the map key as its key.
        // Clicking a row opens its present value as a URI.
        orderItem?.attachments?.forEach { attach ->
            attachmentsAdapter.addItem(Attachment(label = attach.value.label, present = attach.value.present, key = attach.key))
        }
        attachmentsAdapter.notifyDataSetChanged()

        attachmentsAdapter.setOnItemClickListener(Attachment::class.java, object : OnItemClickListener<Attachment> {
            override fun onItemClicked(item: Attachment?, holder: ItemHolder) {
                val uri = Uri.parse(item?.present)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

    }

    /**
     * Reports the notification as "OPENED". A success response is ignored silently, while failures
     * and server errors are shown as toasts. notificationId!! throws if the intent had no
     * "notification_id".
     */
    private fun setNotificationOpened(notificationId: String?) {
        ApiHelper.myApiInterface.updateNotificationStatus(SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token,
                notificationId!!, "OPENED")
                .enqueue(object : Callback<PublicResponse> {
                    override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                        if (response.body() != null) {
                            if (response.body()!!.error == 0) {
                            } else {
                                Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            ErrorHandler.handle(response.errorBody())
                        }
                    }

                    override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                        Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    override fun setContentViewActivity() {
        // Must run before any synthetic view such as back or payBtn is accessed, because those
        // lookups resolve against this layout.
        setContentView(R.layout.activity_order_details)
    }

    override fun prepareToolbar() {

    }

    override fun setActivityContent() {

    }

    override fun instantiateViews() {

    }

    /**
     * Runs for any returning activity and ignores requestCode and resultCode. It relies only on
     * the "PAYRESULT" flag in FastSave.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (FastSave.getInstance().isKeyExists("PAYRESULT") && FastSave.getInstance().getBoolean("PAYRESULT")) {
            val returnIntent = Intent()
            // Passes on the "ORDERID" extra returned by the payment screen, or 0 if that extra is
            // missing. It becomes null when no data intent came back.
            returnIntent.putExtra("ORDERID", data?.getIntExtra("ORDERID", 0))
            // Result code 140 together with finish() hands the paid order's id back to the screen
            // that opened this one.
            setResult(140, returnIntent)

            finish()

        }
    }

    override fun refreshContent() {

    }

}
