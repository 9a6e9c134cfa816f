/*
 * Holds one support ticket's fields and binds them into a ticket row. Department, subject and
 * creation date go into text views. The unread counter shows unless unread_replies is zero, and
 * the card is tinted light grey for COMPLETED tickets and white otherwise.
 */
package welrevio.ir.welrevio.model

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class Ticket : ItemBinder {
	var id: Int? = null
	var department: String? = null
	var subject: String? = null
	var total_replies: Int? = null
	var unread_replies: Int? = null
	var creator: String? = null
	var created_at: String? = null
	var created_ago: String? = null
	var status_present: String? = null
	var status: String? = null

	override fun getResourceId(): Int = R.layout.item_ticket

	override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
		holder?.let {
			(it.find(R.id.department) as? TextView)?.setText(department)
		}

		holder?.let {
			(it.find(R.id.title) as? TextView)?.setText(subject)
		}

		holder?.let {
			(it.find(R.id.date) as? TextView)?.setText(created_at)
		}

		// Only an exact 0 hides the counter, and INVISIBLE keeps its space in the layout. A null
		// count falls to the else branch and shows the text null.
		if (unread_replies == 0)

			holder?.let {
				(it.find(R.id.unreadCount) as? TextView)?.visibility = View.INVISIBLE
			}
		else {

			holder?.let {
				(it.find(R.id.unreadCount) as? TextView)?.visibility = View.VISIBLE
			}
			holder?.let {
				(it.find(R.id.unreadCount) as? TextView)?.setText(unread_replies.toString())
			}
		}

		// Both branches set a color explicitly, so the card never keeps a tint from an earlier
		// bind.
		if (status == "COMPLETED")
			holder?.let {
				it.itemView.findViewById<CardView>(R.id.card)?.setCardBackgroundColor(
					ContextCompat.getColor(
						it.context,
						R.color.LightGrey
					)
				)
			}
		else
			holder?.let {
				it.itemView.findViewById<CardView>(R.id.card)?.setCardBackgroundColor(
					ContextCompat.getColor(
						it.context,
						R.color.White
					)
				)
			}

	}
}
