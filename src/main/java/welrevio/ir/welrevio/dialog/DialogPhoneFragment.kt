/*
 * Shows the signed-in user's mobile number with a single close button. The number is read from
 * SharedObjects.user when the view is created, so it is whatever the last login or profile load
 * stored there. Nothing is sent to the server and nothing is changed.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects

/**
 * Shows the account's mobile number. It is the login number and no endpoint changes it, so the
 * dialog only explains that and closes.
 */
class DialogPhoneFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_phone_fragment, container, false)

        if (dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The number is read once here, so a later change to SharedObjects.user does not update a
        // dialog that is already open.
        requireView().findViewById<TextView>(R.id.phone).text = SharedObjects.user.mobile
        requireView().findViewById<HivaButton>(R.id.closeBtn).setOnClickListener { dismiss() }
    }
}
