/*
 * Shows a fixed explanation dialog with no arguments and no listener, and its one button only
 * dismisses it. The window is made transparent and title-less before the layout is used, so only
 * the inflated layout's own background is visible. Nothing here records that the dialog was shown,
 * so showing it only once rests with the code that opens it.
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

import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R

/**
 * One-time explanation of bank cards, shown on the first visit to BankCardsActivity; OK closes it.
 */
class DialogFirstCardFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_first_card_fragment, container, false)

        if (dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<HivaButton>(R.id.okBtn).setOnClickListener { dismiss() }
    }
}
