/*
 * Binds an order into a list row. The row title comes from the order, and the layout background is
 * a two-color gradient whose direction is picked from bg_overlay. The same key picks an overlay
 * image, and the order's icon is loaded with Glide. A tap on the overlay image goes to the
 * listener passed at bind time, which must implement Schema.ClickedListener.
 */
package welrevio.ir.welrevio.model

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media.R

import com.bumptech.glide.Glide

import hivatec.ir.hivatectools.adapters.ItemBinder
import hivatec.ir.hivatectools.adapters.ItemHolder

class Schema(var title: String?, var order: Order?) :
	ItemBinder {
	override fun getResourceId(): Int = welrevio.ir.welrevio.R.layout.item_order

	interface ClickedListener {
		fun layoutClicked(schema: Schema)
	}

	override fun bindToHolder(holder: ItemHolder?, listener: Any?) {
		holder?.let {
			(it.find(R.id.title) as? TextView)?.text = order?.title
		}

		val back = holder?.find<ImageView>(welrevio.ir.welrevio.R.id.bgImg)

		// Unknown or null bg_overlay falls back to TOP_BOTTOM.
		val orientation: GradientDrawable.Orientation
		when (order?.bg_overlay) {
			"type1" -> orientation = GradientDrawable.Orientation.TOP_BOTTOM
			"type2" -> orientation = GradientDrawable.Orientation.TR_BL
			"type3" -> orientation = GradientDrawable.Orientation.RIGHT_LEFT
			"type4" -> orientation = GradientDrawable.Orientation.BR_TL
			"type5" -> orientation = GradientDrawable.Orientation.BOTTOM_TOP
			"type6" -> orientation = GradientDrawable.Orientation.BL_TR
			"type7" -> orientation = GradientDrawable.Orientation.LEFT_RIGHT
			"type8" -> orientation = GradientDrawable.Orientation.TL_BR
			else -> orientation = GradientDrawable.Orientation.TOP_BOTTOM
		}

		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
		// bg_color values must be valid color strings such as #RRGGBB or the bind stops here.
		val colors = intArrayOf(
			Color.parseColor(order?.bg_color_1),
			Color.parseColor(order?.bg_color_2)
		)

		val gradientDrawable = GradientDrawable(orientation, colors)
		gradientDrawable.cornerRadius = 0f

		// The same bg_overlay key picks the overlay drawable. type7 and type8 reuse the type1 and
		// type2 images, and any other value shows type1.
		when (order?.bg_overlay) {
			"type1" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type1)
			"type2" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type2)
			"type3" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type3)
			"type4" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type4)
			"type5" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type5)
			"type6" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type6)
			"type7" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type1)
			"type8" -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type2)
			else -> back?.setImageResource(welrevio.ir.welrevio.R.drawable.type1)
		}

		// From here on holder is dereferenced with !!, so a null holder throws here even though
		// the earlier steps skipped it.
		val layout = holder!!.find(welrevio.ir.welrevio.R.id.layout) as ConstraintLayout

		layout.background = gradientDrawable

		Glide.with(holder.context)
			.load(order?.icon)
			.into(holder.find(welrevio.ir.welrevio.R.id.exchangeSign) as ImageView)

		// The cast runs on each tap, so a listener that does not implement Schema.ClickedListener
		// fails only when the image is clicked.
		back?.setOnClickListener {
			(listener as ClickedListener).layoutClicked(this)
		}

	}
}
