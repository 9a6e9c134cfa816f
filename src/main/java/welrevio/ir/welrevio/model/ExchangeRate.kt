/*
 * Holds a currency's title, icon and integer buy and sell prices, and binds them into an
 * item_exchange_rate row.
 */
package welrevio.ir.welrevio.model

import android.widget.ImageView
import android.widget.TextView

import androidx.media.R

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.helper.StringHelper

class ExchangeRate : ItemBinder {

    var name : String? = null
    var title : String? = null
    var icon: String? = null
    var buy : Int? = null
    var sell : Int? = null

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder!!.find<TextView>(R.id.title).text = title
        // A null price shows a dash. Otherwise the integer's decimal string goes through
        // StringHelper.get3Digits and is shown after a leading space, followed by the toman
        // suffix. For example, buy 52000 becomes a space, then get3Digits("52000"), then the
        // suffix. The sell price on the next line follows the same rule.
        binder.find<TextView>(welrevio.ir.welrevio.R.id.priceBuy).text = if(buy != null) " ${StringHelper.get3Digits(buy.toString())} تومان" else "-"
        binder.find<TextView>(welrevio.ir.welrevio.R.id.priceSell).text = if(sell != null) " ${StringHelper.get3Digits(sell.toString())} تومان" else "-"
        Glide.with(binder.context).load(icon).into(binder.find<ImageView>(welrevio.ir.welrevio.R.id.exchangeSign))
    }

    override fun getResourceId(): Int {
        return welrevio.ir.welrevio.R.layout.item_exchange_rate
    }
}
