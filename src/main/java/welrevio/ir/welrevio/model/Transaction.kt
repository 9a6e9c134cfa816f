/*
 * Holds one wallet entry and binds it into a transaction row. summery becomes the title, amount is
 * formatted as a toman price, and the sign icon is turned and colored by the icon field.
 */
package welrevio.ir.welrevio.model

import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.media.R

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.helper.StringHelper

class Transaction : ItemBinder {
    var amount: Int? = null
    var summery: String? = null
    var order: Int? = null
    var icon: String? = null
    var balance: Int? = null
    var created_at: String? = null

    override fun getResourceId(): Int = welrevio.ir.welrevio.R.layout.item_transaction

    interface ClickedListener {
        fun itemClicked(transaction: Transaction)
    }

    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        holder!!.find<TextView>(R.id.title).setText(summery)

        // amount must be non-null. The minus moves after the digits: -12500 is formatted from
        // 12500 and gets the suffix "- تومان ", while 12500 gets " تومان ".
        holder.find<TextView>(welrevio.ir.welrevio.R.id.priceBuy).setText(if (amount!! >= 0) StringHelper.get3Digits(amount.toString()) + " تومان " else StringHelper.get3Digits(
            amount.toString().replace("-", "")
        ) + "- تومان ")

        // Only the exact string up gives rotation 0 on green, and any other value, null included,
        // gives 180 on red. Both branches set the rotation, so an earlier bind's angle is always
        // replaced.
        when (icon) {
            "up" -> {
                holder.find<ImageView>(welrevio.ir.welrevio.R.id.transactionSign).setRotation(0f)
                holder.find<ImageView>(welrevio.ir.welrevio.R.id.transactionSign).background = ContextCompat.getDrawable(holder.context, welrevio.ir.welrevio.R.drawable.bg_circle_green)
            }
            else -> {
                holder.find<ImageView>(welrevio.ir.welrevio.R.id.transactionSign).setRotation(180f)
                holder.find<ImageView>(welrevio.ir.welrevio.R.id.transactionSign).background = ContextCompat.getDrawable(holder.context, welrevio.ir.welrevio.R.drawable.bg_circle_red)
            }
        }

    }
}
