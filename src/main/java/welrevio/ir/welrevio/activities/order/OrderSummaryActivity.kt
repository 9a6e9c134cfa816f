/*
 * Displays a single order that arrives as a JSON extra and lets the user start paying for it.
 * getIntentData parses the extra into orderItem, and setActivityContent reads that field to fill
 * the header, the status badge, the details list, the voucher rows, the admin note and the
 * attachments list. setViewListeners wires the back and pay buttons; the pay button sends the same
 * JSON on to OrderPaymentActivity. onActivityResult passes a successful payment back to this
 * screen's caller and closes it.
 */
package welrevio.ir.welrevio.activities.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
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
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.Attachment
import welrevio.ir.welrevio.model.OrderDetails
import welrevio.ir.welrevio.model.OrdersItem

class OrderSummaryActivity : ParentActivity() {

    /**
     * Holds the order parsed by getIntentData; setActivityContent reads it, and it stays null if
     * the "orderDetails" extra is absent, because Gson returns null for null input.
     */
    var orderItem: OrdersItem? = null

    override fun prepareToolbar() {

    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_order_summary)
    }

    override fun instantiateViews() {

    }

    override fun setActivityContent() {

        if (orderItem != null && orderItem!!.icon != null)
            Glide
                    .with(context)
                    .load(orderItem!!.icon)
                    .into(findViewById<ImageView>(R.id.logo))
        findViewById<TextView>(R.id.orderTitle).text = if (orderItem != null) orderItem!!.title ?: ""
        else ""
        // Builds the order label as the fixed prefix, the id and a trailing space, so an order
        // with id 42 shows the prefix followed by "42 ".
        findViewById<TextView>(R.id.orderCode).text = "سفارش " + (if (orderItem != null) orderItem!!.id
        else null) + " "
        findViewById<TextView>(R.id.orderStatus).text = if (orderItem != null) orderItem!!.status_present ?: ""
        else ""

        // An absent order yields an empty status here.
        var status = if (orderItem != null) orderItem!!.status else ""
        // The canceled background is loaded up front as the default. The when below changes the
        // result only for DONE, so PENDING, PROCESSING, SUSPENDED, CANCELED, empty and unknown
        // statuses all keep the canceled look.
        var drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
        when (status) {
            "PENDING" -> drawable = ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
            "PROCESSING" -> drawable = ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
            "DONE" -> drawable = ContextCompat.getDrawable(context, R.drawable.bg_account_status_done)
            "SUSPENDED" -> drawable = ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
            "CANCELED" -> drawable = ContextCompat.getDrawable(context, R.drawable.bg_account_status_canceled)
        }

        findViewById<TextView>(R.id.orderStatus).background = drawable

        var orderInfoAdapter = HivaRecyclerAdapter()
        findViewById<RecyclerView>(R.id.container).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.container).adapter = orderInfoAdapter

        // Each details entry becomes an OrderDetails row of label, present value and key, in the
        // map's iteration order.
        if (orderItem != null && orderItem!!.details != null)
            for (entry in orderItem!!.details!!) {

                // voucher entries are shown in their own layouts below
                if (entry.key == "voucher_num" || entry.key == "voucher_code")
                    continue

                orderInfoAdapter.addItem(OrderDetails(entry.value.label, entry.value.present, entry.key))
            }

        // All rows are added before this single refresh, so the list is drawn once with its full
        // contents.
        orderInfoAdapter.notifyDataSetChanged()

        // Each voucher row is shown only when its key exists in details. The repeated lookups and
        // !! below depend on this check having passed, and the row is hidden otherwise.
        if (orderItem?.details?.get("voucher_num") != null) {
            findViewById<RelativeLayout>(R.id.voucherNumberLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.voucherNumberTitle).text = orderItem?.details?.get("voucher_num")!!.label
            findViewById<TextView>(R.id.voucherNumber).text = orderItem?.details?.get("voucher_num")!!.present
        } else findViewById<RelativeLayout>(R.id.voucherNumberLayout).visibility = View.GONE

        if (orderItem?.details?.get("voucher_code") != null) {
            findViewById<RelativeLayout>(R.id.voucherCodeLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.voucherCodeTitle).text = orderItem?.details?.get("voucher_code")!!.label
            findViewById<TextView>(R.id.voucherCode).text = orderItem?.details?.get("voucher_code")!!.present

        } else findViewById<RelativeLayout>(R.id.voucherCodeLayout).visibility = View.GONE

        // Copies the text currently shown in voucherCode rather than re-reading the map. The toast
        // reuses the button's own label followed by " copied".
        findViewById<TextView>(R.id.copyVoucherCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("voucher_code", findViewById<TextView>(R.id.voucherCode).text.toString())
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, findViewById<TextView>(R.id.copyVoucherCode).text.toString() + " copied", Toast.LENGTH_SHORT).show()
            }
        })


        // Works the same way as the code copy handler, but reads voucherNumber and uses the
        // "voucher_num" clip label.
        findViewById<TextView>(R.id.copyVoucherNumber).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("voucher_num", findViewById<TextView>(R.id.voucherNumber).text.toString())
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, findViewById<TextView>(R.id.copyVoucherNumber).text.toString() + " copied", Toast.LENGTH_SHORT).show()
            }
        })

        // Only detail rows whose key contains "product_link" react to a link click. Their present
        // value is parsed as a URI and opened with ACTION_VIEW, and the activity that handles it
        // is left to the system.
        orderInfoAdapter.setItemsListener(OrderDetails::class.java, object : OrderDetails.ClickListener {
            override fun linkCLicked(orderDetails: OrderDetails) {
                if (orderDetails.key?.contains("product_link")!!) {
                    var uri = Uri.parse(orderDetails.present)
                    val launchBrowser = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(launchBrowser)
                }
            }


        })
        // The admin card is only ever switched to visible here; without a description it keeps
        // whatever visibility the layout gives it.
        if (orderItem!=null && orderItem!!.admin_description!=null){
            findViewById<CardView>(R.id.adminAttach).visibility =View.VISIBLE
            findViewById<TextView>(R.id.adminAnswer).text = orderItem!!.admin_description
        }


        var orderAttachmentAdapter = HivaRecyclerAdapter()
        findViewById<RecyclerView>(R.id.attachmentContainer).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.attachmentContainer).adapter = orderAttachmentAdapter

        // Attachments are converted the same way as details, but no keys are skipped.
        if (orderItem != null && orderItem!!.attachments != null)
            for (entry in orderItem!!.attachments!!)
                orderAttachmentAdapter.addItem(Attachment(entry.value.label, entry.value.present, entry.key))

        orderAttachmentAdapter.notifyDataSetChanged()

        // Any attachment click opens its present value as a URI through ACTION_VIEW.
        orderAttachmentAdapter.setOnItemClickListener(Attachment::class.java, object :OnItemClickListener<Attachment>{
            override fun onItemClicked(item: Attachment?, holder: ItemHolder) {
                val uri = Uri.parse(item?.present)
                val launchBrowser = Intent(Intent.ACTION_VIEW, uri)
                startActivity(launchBrowser)
            }

        })

    }

    override fun refreshContent() {

    }


    override fun getIntentData() {
        // Reads the same "orderDetails" key that the pay button writes when it hands the order to
        // the payment screen.
        orderItem = Gson().fromJson(intent.getStringExtra("orderDetails"), OrdersItem::class.java)
    }

    override fun setViewListeners() {

        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<HivaButton>(R.id.payBtn).setOnClickListener {
            val intent = Intent(context, OrderPaymentActivity::class.java)
            // Re-serializes the parsed order so the payment screen receives it in the same JSON
            // form this screen was given.
            intent.putExtra("orderDetails", Gson().toJson(orderItem))
            startActivityForResult(intent, 0)
        }
    }

    /**
     * Closes this screen only when four conditions hold: the request code is 0, the stored
     * "PAYRESULT" key exists, it is true, and the result code is 140. In that case the ORDERID
     * extra is forwarded, or 0 if data lacks it, and 140 is returned to the caller; any other
     * outcome leaves the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0)
            if (FastSave.getInstance().isKeyExists("PAYRESULT"))
                if (FastSave.getInstance().getBoolean("PAYRESULT") && resultCode == 140) {
                    var intent: Intent = Intent()
                    intent.putExtra("ORDERID", data?.getIntExtra("ORDERID", 0))
                    setResult(140, intent)
                    finish()
                }
    }
}
