/*
 * Binds one order into a list row. The row shows the title, creation date, total in toman, status
 * text on a background chosen by status code, the icon, and the present text of the "amount"
 * detail. A tap hands the order to the listener, which must implement ClickedListener.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.helper.StringHelper

import welrevio.ir.welrevio.R

class OrdersItem : ItemBinder {
    override fun getResourceId()= R.layout.item_orders_list

    var admin_description: String? = null
    var status_present: String? = null
    var details: Map<String, OrderDetails>? = null
    var description: String? = null
    var total_present: String? = null
    var id: Int? = null
    var status: String? = null
    var created_at: String? = null
    var paid: Boolean? = null
    var icon: String ?= null
    var title: String ?= null
    var total: Int ?= null
    var attachments: Map<String, Attachment>? = null

    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        holder?.itemView?.findViewById<TextView>(R.id.title)?.apply {
            text = title
        }
        // From here on holder is dereferenced with !!, so binding needs a non-null holder.
        holder!!.find<TextView>(R.id.date).text = created_at
        // The total's text goes through StringHelper.get3Digits, and the toman unit is appended. A
        // null total passes the string "null".
        holder.find<TextView>(R.id.priceRial).text = " ${StringHelper.get3Digits(total.toString())} تومان"
        holder.find<TextView>(R.id.status).text = status_present
        // Each of the five known status codes picks its own drawable. Matching is exact and
        // case-sensitive, so null, an unknown code or "done" all get the canceled background.
        holder.find<TextView>(R.id.status).background = when (this@OrdersItem.status) {
            "SUSPENDED" -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_suspended
            )
            "PENDING" -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_pending
            )
            "PROCESSING" -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_processing
            )
            "CANCELED" -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_canceled
            )
            "DONE" -> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_done
            )
            else-> ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_canceled
            )
        }
        // An unpaid order replaces the status background with the not-paid one, whatever the
        // status; a null paid keeps the status background.
        if (this.paid == false)
            holder.find<TextView>(R.id.status).background = ContextCompat.getDrawable(
                holder.context,
                R.drawable.bg_account_status_not_paid
            )
        // Glide loads the icon string into the icon view, bound to the holder's context.
        Glide.with(holder.context).load(icon).into(holder.find<ImageView>(R.id.icon))
        // The exchange price is shown only when an "amount" detail exists; otherwise it is
        // cleared, so a recycled row keeps no earlier order's price.
        holder.find<TextView>(R.id.priceExchange)?.text = details?.get("amount")?.present

        // The cast to ClickedListener happens at tap time, not at bind time, and the whole order
        // is passed on.
        holder.find<ConstraintLayout>(R.id.layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (listener as ClickedListener).layoutClicked(this@OrdersItem)
            }
        })
    }

    interface ClickedListener {
        fun layoutClicked(obj:OrdersItem)
    }
}
