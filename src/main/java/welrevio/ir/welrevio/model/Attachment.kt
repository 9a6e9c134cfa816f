/*
 * Shows an attachment's label in an item_attach row, tagged by who attached it.
 */
package welrevio.ir.welrevio.model

import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class Attachment(var label: String?, var present: String?, var key:String?) : ItemBinder {

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // The key picks the suffix: user_attachment gets the user tag, admin_attachment and
        // admin_attachment2 both get the admin tag, and any other key, null included, shows the
        // label alone.
        binder?.find<TextView>(R.id.label)?.text = when(key) {
            "user_attachment" -> "$label (کاربر )"
            "admin_attachment" -> "$label (ادمین )"
            "admin_attachment2" -> "$label (ادمین )"
            else -> "$label"
        }
    }

    override fun getResourceId(): Int {
        return R.layout.item_attach
    }
}
