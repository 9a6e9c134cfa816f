/*
 * Binds a name row by writing name into its field. No watcher is attached, so edits in the field
 * are not copied back into name.
 */
package welrevio.ir.welrevio.model

import android.widget.EditText
import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder
import welrevio.ir.welrevio.R

class OrderItemsName: ItemBinder {
    var name: String = ""
    override fun getResourceId(): Int {
        return R.layout.item_order_user_name
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        binder!!.find<EditText>(R.id.name).setText(name)
    }
}
