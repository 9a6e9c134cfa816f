/*
 * Holds one ticket message and binds it into a chat bubble whose layout depends on who wrote it.
 * Clerk replies get the receiver layout and a creator prefix, and others get the sender layout.
 * Download views appear only when an attachment exists, and their taps go to a listener that must
 * implement TicketReply.ClickedListener.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class TicketReply(
    var id: Int?,
    var content: String?,
    var attachment: String?,
    var clerk_replied: Boolean?,
    var creator: String?,
    var replied_at: String?,
    var replied_ago: String?
) : ItemBinder {

    /**
     * clerk_replied must be non-null before the layout is requested: true selects the receiver
     * layout, false the sender one, and null throws.
     */
    override fun getResourceId(): Int = if (clerk_replied!!) R.layout.item_message_receiver else R.layout.item_message_sender

    interface ClickedListener {
        fun downloadListener(ticketReply: TicketReply)
    }

    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        // A clerk reply with creator Support and content Hi shows "Support : Hi " with a trailing
        // space. Other replies show content alone.
        holder?.let {
            (it.find(R.id.message) as? TextView)?.setText(if (clerk_replied!!) "$creator : $content " else content)
        }

        holder?.let {
            (it.find(R.id.date) as? TextView)?.text = replied_ago
        }

        if (attachment != null) {

            holder?.let {
                (it.find(R.id.download) as? TextView)?.setVisibility(View.VISIBLE)
            }

            holder?.let {
                (it.find(R.id.downloadImg) as? ImageView)?.setVisibility(View.VISIBLE)
            }
        } else {

            holder?.let {
                (it.find(R.id.download) as? TextView)?.setVisibility(View.GONE)
            }

            holder?.let {
                (it.find(R.id.downloadImg) as? ImageView)?.setVisibility(View.GONE)
            }
        }

        // Click handlers are attached even when the download views are GONE, and the listener cast
        // runs only at tap time.
        holder?.let {
            (it.find(R.id.download) as? TextView)?.setOnClickListener {
                (listener as ClickedListener).downloadListener(this)
            }
        }

        holder?.let {
            (it.find(R.id.downloadImg) as? ImageView)?.setOnClickListener {
                (listener as ClickedListener).downloadListener(this)
            }
        }
    }
}
