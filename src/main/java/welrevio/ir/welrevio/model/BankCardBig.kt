/*
 * Binds a bank card into the item_bank_card_big layout. The bank title and icon come from
 * SharedObjects.banks by bank_key, the four digit groups from the dash-split card_number, and the
 * card's look from status. A tap on the card goes to the listener, which must implement
 * ClickedListener.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects

class BankCardBig(var id: Int?, var bank_key: String?, var bank_name: String?, var card_number: String?, var card_number_present: String?) : ItemBinder {

    var bank_account : String? = null
    var status : String? = null
    var status_present : String? = null

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // An unknown bank_key still yields the bank prefix, with an empty name after it.
        binder?.find<TextView>(R.id.bank_title)?.text = "بانک " + (SharedObjects.banks.get(bank_key)?.name ?: "")
        // A null card_number or fewer than four groups throws here.
        val cardNumberGroups: List<String>? = card_number?.split("-")
        binder?.find<TextView>(R.id.en1)?.text = cardNumberGroups!![0]
        binder?.find<TextView>(R.id.en2)?.text = cardNumberGroups[1]
        binder?.find<TextView>(R.id.en3)?.text = cardNumberGroups[2]
        binder?.find<TextView>(R.id.en4)?.text = cardNumberGroups[3]

        // The icon comes from the same lookup. binder is asserted non-null from here on, so a null
        // holder throws.
        Glide.with(binder!!.context).load(SharedObjects.banks.get(bank_key)?.icon).into(binder.find<View>(R.id.bank_img) as ImageView)

        // The cast happens at tap time, so a listener that is not a ClickedListener fails only
        // when the card is clicked.
        binder.find<ConstraintLayout>(R.id.layout).setOnClickListener { (listener as ClickedListener).cardClicked(this) }

        // PENDING and REJECTED both dim the card and show status_present. ACCEPTED restores the
        // normal background and hides the status. Any other value, null included, sets neither, so
        // the holder keeps what it had.
        when(status){
            "PENDING" -> {
                //در انتظار تایید است
                binder.find<ConstraintLayout>(R.id.layout).setBackgroundResource(R.drawable.bg_bank_card_disable)
                binder.find<TextView>(R.id.status).visibility =  View.VISIBLE
                binder.find<TextView>(R.id.status).text = status_present
            }
            "REJECTED" -> {
                //عدم تایید شده
                binder.find<ConstraintLayout>(R.id.layout).setBackgroundResource(R.drawable.bg_bank_card_disable)
                binder.find<TextView>(R.id.status).visibility =  View.VISIBLE
                binder.find<TextView>(R.id.status).text = status_present
            }
            "ACCEPTED" -> {
                //تایید شده
                binder.find<ConstraintLayout>(R.id.layout).setBackgroundResource(R.drawable.bg_bank_card)
                // INVISIBLE rather than GONE keeps the status view's space in the layout.
                binder.find<TextView>(R.id.status).visibility =  View.INVISIBLE
            }
        }
    }

    override fun getResourceId(): Int {
        return R.layout.item_bank_card_big
    }

    interface ClickedListener{
        fun cardClicked(card: BankCardBig)
    }
}
