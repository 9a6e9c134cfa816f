/*
 * Shows a fixed layout as a borderless dialog with no logic of its own: the window background is
 * cleared so the layout's shape shows, and the title bar is dropped.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import welrevio.ir.welrevio.R

class DialogFirstOrderFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_first_order_fragment, container, false) //this is Dialog

        if (dialog?.window != null) {

            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        }

        return view

    }
}
