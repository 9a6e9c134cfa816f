/*
 * A notification row whose binding writes the title and message into the layout, then fills the
 * image view. A non-empty image URL is loaded with Glide and the view's padding is cleared.
 * Otherwise the view gets a 6 dp padding and a built-in icon chosen by the payload entity.
 */
package welrevio.ir.welrevio.model

import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.helper.ViewUIHelper

import welrevio.ir.welrevio.R

class Notification : ItemBinder {
    override fun getResourceId(): Int {
        return R.layout.item_notification
    }

    var id: Int? = null
    var title: String? = null
    var message: String? = null
    var image: String? = null
    var payload: Payload? = null
    var topic: String? = null
    var status: String? = null
    var status_fa: String? = null


    var maxline: Boolean = false

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder?.find<TextView>(R.id.title)?.setText(title)
        binder?.find<TextView>(R.id.desc)?.setText(message)
        // A null image and an empty string both take the icon branch.
        if (image != null && image != "") {
            Glide.with(binder!!.context).load(image).into(binder.find<ImageView>(R.id.image))
            // Padding is reset to zero here because a recycled holder may still carry the 6 dp
            // padding set for an icon.
            binder.find<ImageView>(R.id.image).setPadding(0, 0, 0, 0)
        } else {
            binder?.find<ImageView>(R.id.image)
                ?.setPadding(
                    ViewUIHelper.dpToPx(6),
                    ViewUIHelper.dpToPx(6),
                    ViewUIHelper.dpToPx(6),
                    ViewUIHelper.dpToPx(6)
                )
            // A null payload, a null entity or any unlisted value falls back to the notification
            // icon, so ORDER shows ic_order while null shows ic_notifications.
            val displayImg = when (payload?.entity) {
                "NOTIFICATION" -> R.drawable.ic_notifications
                "ORDER" -> R.drawable.ic_order
                "TICKET" -> R.drawable.ic_message
                else -> R.drawable.ic_notifications
            }
            binder?.find<ImageView>(R.id.image)?.setImageResource(displayImg)

        }


    }
}
