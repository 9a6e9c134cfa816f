/*
 * Asks the user to confirm logout. Yes deletes the saved "token" value from FastSave, closes the
 * dialog, starts IntroActivity and finishes the host activity. No only closes the dialog. The
 * window setup matches the other dialogs: a transparent background and no title.
 */
package welrevio.ir.welrevio.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.appizona.yehiahd.fastsave.FastSave

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.IntroActivity

class DialogLogoutFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View = inflater.inflate(R.layout.dialog_logout, container, false) //this is Dialog

        if (dialog?.window != null) {

            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        }

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.yes).setOnClickListener {
            // The token is removed before IntroActivity starts, so the new screen never sees the
            // old saved value.
            FastSave.getInstance().deleteValue("token")
            dismiss()
            startActivity(
                Intent(
                    context,
                    IntroActivity::class.java
                )
            )
            // Finishing the host removes it from the back stack, so pressing back from the intro
            // screen does not return to it. The safe call skips this if the fragment is already
            // detached.
            activity?.finish()

        }


        requireView().findViewById<TextView>(R.id.no).setOnClickListener{
            dismiss()
        }
    }
}
