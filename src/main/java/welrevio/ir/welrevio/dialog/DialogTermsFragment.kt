/*
 * Presents terms to accept in a full-screen dialog. A WebView loads the page whose URL arrives in
 * the "TERMS" argument, and a checkbox records acceptance through SharedObjects under the
 * "formKey" argument. setOkBtn keeps the OK button in step with the checkbox. Leaving without
 * acceptance ends the host activity, either through the close button or by cancelling with the box
 * unchecked, while OK stores the checkbox state and only dismisses.
 */
package welrevio.ir.welrevio.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import hivatec.ir.hivatectools.views.HivaButton
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects

class DialogTermsFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MyBrowser keeps link clicks inside this WebView and hides the spinner once a page
        // finishes, and JavaScript and automatic image loading are switched on for the terms page.
        requireView().findViewById<WebView>(R.id.webview).webViewClient = MyBrowser()
        requireView().findViewById<WebView>(R.id.webview).settings.loadsImagesAutomatically = true
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY

        requireView().findViewById<WebView>(R.id.webview).loadUrl(arguments?.getString("TERMS"))
        // The spinner shows from here until onPageFinished sets it to GONE.
        requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

        requireView().findViewById<ImageButton>(R.id.close).setOnClickListener {
            dismiss()
            // Closing finishes the host activity as well as the dialog.
            activity?.finish()
        }

        requireView().findViewById<HivaButton>(R.id.okBtn).setOnClickListener {
            // Without a formKey argument nothing is saved, but the dialog still closes.
            arguments?.getString("formKey")?.let { formkey ->
                SharedObjects.setTermsStatus(
                    formkey,
                    requireView().findViewById<CheckBox>(R.id.checkBox).isChecked
                )
            }
            dismiss()
        }

        // Tapping the label text toggles the box as a tap on the box would, then refreshes the OK
        // button.
        requireView().findViewById<TextView>(R.id.termsTxt).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.checkBox).isChecked =
                !requireView().findViewById<CheckBox>(R.id.checkBox).isChecked
            setOkBtn()
        }

        // Restores the stored choice for this form, and the !! makes a missing formKey argument
        // throw here.
        requireView().findViewById<CheckBox>(R.id.checkBox).isChecked =
            SharedObjects.getTermsStatus(arguments?.getString("formKey")!!)

        // Runs once at start so the button matches the restored checkbox before any tap.
        setOkBtn()
    }

    /**
     * Sets both the button's on/off look through setOn and its clickability from the checkbox, so
     * an unchecked box leaves OK unusable.
     */
    private fun setOkBtn() {
        if (requireView().findViewById<CheckBox>(R.id.checkBox).isChecked) {
            requireView().findViewById<HivaButton>(R.id.okBtn).setOn(true)
            requireView().findViewById<HivaButton>(R.id.okBtn).isClickable = true
        } else {
            requireView().findViewById<HivaButton>(R.id.okBtn).setOn(false)
            requireView().findViewById<HivaButton>(R.id.okBtn).isClickable = false
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Builds a plain Dialog in a full-screen light theme with no title bar, and the !! below
        // throws if the fragment has no context.
        val dialog = context?.let { Dialog(it, android.R.style.Theme_Light_NoTitleBar_Fullscreen) }
        dialog?.setCancelable(true)
        // A back press can cancel the dialog, but a touch outside cannot.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog!!
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling with the box unchecked ends the activity too, while with it checked only the
        // dialog goes.
        if (!requireView().findViewById<CheckBox>(R.id.checkBox).isChecked)
            activity?.finish()
    }

    private inner class MyBrowser : WebViewClient() {
        /**
         * Loading the URL here and returning true keeps navigation inside this WebView instead of
         * handing it to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // A dialog closed before the page finished has no view left to update.
            this@DialogTermsFragment.view?.findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
        }
    }
}
