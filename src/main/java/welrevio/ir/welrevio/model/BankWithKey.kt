/*
 * Pairs a key with a BankInfo and shows that bank's name and icon in an item_bank row.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.media.R

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

class BankWithKey(var key: String?, var bank: BankInfo?) : ItemBinder {

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // A null bank shows an empty title and hands Glide a null icon. binder is then asserted
        // non-null, so a null holder throws.
        binder?.find<TextView>(R.id.title)?.text = bank?.name ?: ""
        Glide.with(binder!!.context).load(bank?.icon).into(binder.find<View>(welrevio.ir.welrevio.R.id.img) as ImageView)
    }

    override fun getResourceId(): Int {
        return welrevio.ir.welrevio.R.layout.item_bank
    }
}
