/*
 * Shows actions for a single bank card and removes it on request. The card id comes from the
 * "cardId" int argument, and the caller registers a ClickedListener through setListener before the
 * dialog is shown. While removeCard runs, the remove button shows its loading state. The listener
 * is called and the dialog closed only when the reply's error is 0; any other outcome leaves the
 * dialog open.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.RemoveCardResponse

/**
 * Actions on one bank card (argument "cardId"): removing it calls removeCard, then tells the
 * listener so the card list is reloaded.
 */
class DialogBankCardFragment : DialogFragment() {
    /**
     * Optional. Without a listener a successful removal still closes the dialog, but nothing is
     * told about it.
     */
    private var listener: ClickedListener? = null

    fun setListener(listener: ClickedListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_bank_card_fragment, container, false)

        // The window is made transparent and title-less so that the layout's own background shapes
        // the dialog. requestFeature has to run before the dialog's content is added, which is why
        // this step sits here.
        if (dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<HivaButton>(R.id.removeBtn).setOnClickListener { removeCard() }
    }

    private fun removeCard() {
        requireView().findViewById<HivaButton>(R.id.removeBtn).startLoadingState()
        // If the "cardId" key is missing, getInt returns 0 and that is the id sent.
        ApiHelper.myApiInterface.removeCard(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            requireArguments().getInt("cardId")
        ).enqueue(object : Callback<RemoveCardResponse> {
            override fun onResponse(call: Call<RemoveCardResponse>, response: Response<RemoveCardResponse>) {
                requireView().findViewById<HivaButton>(R.id.removeBtn).stopLoadingState()
                if (response.body() != null) {
                    Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    // The listener is called before dismiss, so the caller can reload its cards
                    // while this dialog closes.
                    if (response.body()!!.error == 0) {
                        listener?.removeClicked()
                        dismiss()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<RemoveCardResponse>, t: Throwable) {
                requireView().findViewById<HivaButton>(R.id.removeBtn).stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    interface ClickedListener {
        fun removeClicked()
    }
}
