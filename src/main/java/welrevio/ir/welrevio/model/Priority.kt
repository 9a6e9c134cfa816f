/*
 * This row item only supplies the item_priority layout. Binding sets nothing, so the layout shows
 * as it is.
 */
package welrevio.ir.welrevio.model

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class Priority : ItemBinder {
    override fun getResourceId()= R.layout.item_priority

    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
    }

}
