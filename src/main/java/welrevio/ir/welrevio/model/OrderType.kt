/*
 * Binds one order type as a tappable card. The card shows the title, an icon loaded by Glide from
 * the icon string, and a rounded left-to-right gradient between the two background colors. A tap
 * passes the item to the listener, which must implement ClickedListener, because the click handler
 * casts it.
 */
package welrevio.ir.welrevio.model

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

import welrevio.ir.welrevio.R

class OrderType : ItemBinder {
    override fun getResourceId()= R.layout.item_orders_type
    var terms: String? = null
    var name: String? = null
    var title: String? = null
    var bg_color_1: String ?= null
    var bg_color_2: String ?= null
    var icon: String ?= null
    override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
        holder!!.find<TextView>(R.id.title).text = title

        // index of the gradient orientation, always left to right
        val value = 6
        // Indexes 0 to 7 move the gradient's start point clockwise in 45-degree steps, starting
        // from the top. Any other index falls back to top to bottom.
        val direction = when (value){
            0-> GradientDrawable.Orientation.TOP_BOTTOM
            1-> GradientDrawable.Orientation.TR_BL
            2-> GradientDrawable.Orientation.RIGHT_LEFT
            3-> GradientDrawable.Orientation.BR_TL
            4-> GradientDrawable.Orientation.BOTTOM_TOP
            5-> GradientDrawable.Orientation.BL_TR
            6-> GradientDrawable.Orientation.LEFT_RIGHT
            7-> GradientDrawable.Orientation.TL_BR
            else->GradientDrawable.Orientation.TOP_BOTTOM
        }
        // Color.parseColor needs both fields as color strings such as "#RRGGBB". The first color
        // sits at the left edge and the second at the right.
        val gradient = GradientDrawable(direction, intArrayOf(Color.parseColor(bg_color_1), Color.parseColor(bg_color_2)))
        // A radius of 24 pixels rounds all four corners of the gradient set as the card
        // background.
        gradient.cornerRadius = 24f
        holder.find<CardView>(R.id.layout).background = gradient
        Glide.with(holder.context).load(icon).into(holder.find<ImageView>(R.id.icon))
        holder.find<ConstraintLayout>(R.id.innerLayout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                (listener as ClickedListener).layoutClicked(this@OrderType)
            }
        })

    }
    interface ClickedListener {
        fun layoutClicked(obj:OrderType)
    }
}
