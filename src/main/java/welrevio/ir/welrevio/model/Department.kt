package welrevio.ir.welrevio.model

import android.widget.TextView

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

/**
 * A support department a ticket can be sent to; id is what tickets/create takes.
 */
class Department : ItemBinder {
    var id: Int? = null
    var name: String? = null

    override fun getResourceId(): Int {
        return R.layout.item_department
    }

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // A null holder throws here. A null name shows an empty row.
        binder!!.find<TextView>(R.id.name).text = name
    }
}
