/*
 * Binds one date string into the transaction header layout. It sets no click handler and ignores
 * the listener argument.
 */
package welrevio.ir.welrevio.model

import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class TransactionHeaderViewHolder(var date: String?) : ItemBinder {

    override fun getResourceId(): Int = R.layout.item_transaction_header

    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        holder?.let {
            (it.find(R.id.date) as? TextView)?.setText(date)
        }
    }
}
