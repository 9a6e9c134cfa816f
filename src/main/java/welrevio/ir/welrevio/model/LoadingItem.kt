/*
 * A list row with no data that only supplies the loading layout; binding leaves its views
 * untouched.
 */
package welrevio.ir.welrevio.model

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class LoadingItem  : ItemBinder{
    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {


    }

    override fun getResourceId(): Int {
        return R.layout.loading_item
    }

}
