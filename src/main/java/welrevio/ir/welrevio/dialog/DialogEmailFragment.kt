/*
 * Lets the user change their email in two steps inside a borderless dialog. First, tokenBtn sends
 * the typed address to requestTokenFun, which on success reveals the token field and
 * submitChangeBtn. Then submitChangeBtn sends the address and token through updateEmail. When that
 * update succeeds, reloadProfile fetches the profile again, stores it in SharedObjects.user,
 * notifies listener and dismisses. The text watcher compares the field with
 * SharedObjects.user.email to decide whether tokenBtn shows, and every request reads its
 * credentials from SharedObjects.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import hivatec.ir.hivatectools.helper.G
import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.LogHelper
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.ProfileResponse
import welrevio.ir.welrevio.webservice.PublicResponse

class DialogEmailFragment : DialogFragment() {
    /**
     * Told through emailUpdated only after the refreshed profile has been stored; when this is
     * null the dialog still updates and closes, but no one is notified.
     */
    var listener: UpdateListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view: View = inflater.inflate(R.layout.dialog_email_fragment, container, false) //this is Dialog

        // The transparent background lets the layout's own drawable act as the dialog shape. The
        // no-title feature is requested while the view is still being built, because a window
        // feature must be requested before content is added to the window.
        if (dialog?.window != null) {

            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        }




        return view


    }


    /**
     * Every lookup goes through requireView(), so the callbacks below return at once when the
     * view is gone.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The field is filled before the watcher is attached, so this prefill does not trigger the
        // edit styling below.
        requireView().findViewById<EditText>(R.id.email).setText(SharedObjects.user.email.toString())
        requireView().findViewById<EditText>(R.id.email).addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogHelper.i("${SharedObjects.user.email} $s")

                if (s.toString() != SharedObjects.user.email){
                    requireView().findViewById<HivaButton>(R.id.tokenBtn).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.email).setTextColor(ContextCompat.getColor(G.context,R.color.Black))
                    // API 21 and above get the themed drawable from resources. Older versions go
                    // through ContextCompat using the application context, so both branches set
                    // the same background resource.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requireView().findViewById<EditText>(R.id.email)!!
                            .background = resources.getDrawable(R.drawable.bg_edt_login_empty, context!!.getTheme())
                    } else {
                        requireView().findViewById<EditText>(R.id.email)!!
                            .background = ContextCompat.getDrawable(activity?.applicationContext!!, R.drawable.bg_edt_login_empty)
                    }
                }else {
                    requireView().findViewById<HivaButton>(R.id.tokenBtn).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.email).setTextColor(ContextCompat.getColor(G.context,R.color.email))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        requireView().findViewById<EditText>(R.id.email)!!
                            .background = resources.getDrawable(R.drawable.bg_dialog_mail_edt, context!!.getTheme())
                    } else {
                        requireView().findViewById<EditText>(R.id.email)!!
                            .background = ContextCompat.getDrawable(activity?.applicationContext!!, R.drawable.bg_dialog_mail_edt)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // An unverified address gets the editing look and a visible tokenBtn even when it is
        // unchanged, so a token can be requested for the current address. The `!!` throws if
        // verifications or its email flag is null.
        if (!SharedObjects.user.verifications?.email!!){
            requireView().findViewById<HivaButton>(R.id.tokenBtn).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.email).setTextColor(ContextCompat.getColor(G.context,R.color.Black))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireView().findViewById<EditText>(R.id.email)!!
                    .background = resources.getDrawable(R.drawable.bg_edt_login_empty, context!!.getTheme())
            } else {
                requireView().findViewById<EditText>(R.id.email)!!
                    .background = ContextCompat.getDrawable(activity?.applicationContext!!, R.drawable.bg_edt_login_empty)
            }
        }
        // The loading state started here is stopped in every requestTokenFun callback that still
        // finds a view.
        requireView().findViewById<HivaButton>(R.id.tokenBtn).setOnClickListener {
            requireView().findViewById<HivaButton>(R.id.tokenBtn).startLoadingState()
            requestTokenFun()
        }

        // Who stops this loading state depends on the reply: updateEmail stops it on error or
        // failure, and reloadProfile stops it after a successful update.
        requireView().findViewById<HivaButton>(R.id.submitChangeBtn).setOnClickListener {
            requireView().findViewById<HivaButton>(R.id.submitChangeBtn).startLoadingState()
            updateEmail()
        }

    }

    /**
     * Sends the current field text and the typed token. On success the button stays loading until
     * reloadProfile finishes; on every other path it is stopped here.
     */
    private fun updateEmail() {
        // Both field values are read at the moment the call is built. If the email was edited
        // after the token was requested, the edited address is the one sent.
        ApiHelper.myApiInterface.updateEmail(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            requireView().findViewById<EditText>(R.id.email).text.toString(),
            requireView().findViewById<EditText>(R.id.requestTokenEdt).text.toString()
        ).enqueue(object : Callback<PublicResponse> {
            override fun onResponse(
                call: Call<PublicResponse>,
                response: Response<PublicResponse>
            ) {
                // A reply that comes after the dialog was closed finds no view, and is dropped.
                if (view == null) return
                if (response.body() != null) {
                    // An error value of 0 means success. The server's message is shown while the
                    // profile reload is still running.
                    if (response.body()!!.error == 0) {
                        reloadProfile()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        requireView().findViewById<HivaButton>(R.id.submitChangeBtn)
                            .stopLoadingState()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    // Retrofit gives a null body for non-2xx replies, so their error body goes to
                    // ErrorHandler instead of a toast.
                    requireView().findViewById<HivaButton>(R.id.submitChangeBtn)
                        .stopLoadingState()
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<HivaButton>(R.id.submitChangeBtn).stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Runs only after a successful update. The button is stopped before the body is checked, so
     * every path that has a view re-enables it; only the success path closes the dialog.
     */
    private fun reloadProfile() {
        ApiHelper.myApiInterface.getProfile(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        ).enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(
                call: Call<ProfileResponse>,
                response: Response<ProfileResponse>
            ) {
                if (view == null) return
                requireView().findViewById<HivaButton>(R.id.submitChangeBtn).stopLoadingState()
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                        // The user is replaced before the listener runs, so a listener that reads
                        // SharedObjects.user sees the new email. The `!!` requires the reply to
                        // carry a user. dismiss comes last.
                        SharedObjects.user = response.body()!!.user!!
                        listener?.emailUpdated()
                        dismiss()
                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())

                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<HivaButton>(R.id.submitChangeBtn).stopLoadingState()
                Toast.makeText(context,t.message,Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Requests a token for whatever address is currently typed. The button stops loading before
     * the body is checked, so every path with a view re-enables it.
     */
    private fun requestTokenFun() {
        ApiHelper.myApiInterface.requestEmailToken(
            SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
            requireView().findViewById<EditText>(R.id.email).text.toString()
        ).enqueue(object : Callback<PublicResponse> {
            override fun onResponse(
                call: Call<PublicResponse>,
                response: Response<PublicResponse>
            ) {
                if (view == null) return
                requireView().findViewById<HivaButton>(R.id.tokenBtn).stopLoadingState()
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                        // Showing the second step and hiding tokenBtn moves the dialog on to
                        // submitting. Any later edit that differs from the stored email makes the
                        // watcher show tokenBtn again.
                        requireView().findViewById<HivaButton>(R.id.submitChangeBtn).visibility = View.VISIBLE
                        requireView().findViewById<EditText>(R.id.requestTokenEdt).visibility = View.VISIBLE
                        requireView().findViewById<HivaButton>(R.id.tokenBtn).visibility = View.GONE
                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<HivaButton>(R.id.tokenBtn).stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Implemented by whoever shows the dialog. It is called at most once per successful reload,
     * just before the dialog dismisses itself.
     */
    interface UpdateListener {
        fun emailUpdated()
    }

}
