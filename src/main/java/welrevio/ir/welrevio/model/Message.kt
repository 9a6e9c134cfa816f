/*
 * A chat message row whose status flag picks the layout: true gives the sender layout and false
 * the receiver one; binding sets nothing.
 */
package welrevio.ir.welrevio.model

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class Message(var status: Boolean) : ItemBinder {
    override fun getResourceId(): Int {
        return if (status) R.layout.item_message_sender else R.layout.item_message_receiver
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {


    }

}
