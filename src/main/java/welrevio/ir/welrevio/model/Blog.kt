/*
 * Holds a blog post's fields and binds the title, summary, publish date and image into an
 * item_blog row. Slug, category, URLs, author and visit are carried but not shown here.
 */
package welrevio.ir.welrevio.model

import android.widget.ImageView
import android.widget.TextView

import androidx.media.R

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

class Blog : ItemBinder {

    /**
     * Like every field here, id is nullable and unset until assigned.
     */
    var id : Int? = null
    var title : String? = null
    var slug : String? = null
    var summary : String? = null
    var category : String? = null
    var raw_content_url : String? = null
    var website_url : String? = null
    var image : String? = null
    var author_name : String? = null
    var visit : String? = null
    var published_at : String? = null

    override fun bindToHolder(binder: ItemHolder?, listener: Any?) {
        // binder is asserted non-null, so binding with a null holder throws before any view is
        // set.
        binder!!.find<TextView>(R.id.title).text = title
        binder.find<TextView>(welrevio.ir.welrevio.R.id.shortDesc).text = summary
        // published_at is shown as the raw string, with no date formatting.
        binder.find<TextView>(welrevio.ir.welrevio.R.id.BuyTxt).text = published_at

        // With no image the view is cleared, so a recycled holder shows no older item's picture.
        if(image != null)
            Glide.with(binder.context).load(image).into(binder.find<ImageView>(welrevio.ir.welrevio.R.id.image))
        else
            Glide.with(binder.context).clear(binder.find<ImageView>(welrevio.ir.welrevio.R.id.image))
    }

    override fun getResourceId(): Int {
        return welrevio.ir.welrevio.R.layout.item_blog
    }
}
