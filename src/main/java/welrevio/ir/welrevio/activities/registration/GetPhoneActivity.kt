/*
 * Collects a mobile number, enables the OK button only while StringHelper.validateMobile accepts
 * the typed text, and on tap asks the server through ApiHelper to send a token by SMS.
 * setActivityContent wires the text watcher that keeps the hint, text size and button state in
 * step with the field, while setViewListeners wires the request itself. A reply whose error is 0
 * saves the number in SharedObjects.mobile and moves on to VerifyActivity; other replies and
 * failures only show a toast.
 */
package welrevio.ir.welrevio.activities.registration

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Toast

import hivatec.ir.hivatectools.helper.KeyboardHelper
import hivatec.ir.hivatectools.helper.StringHelper

import kotlinx.android.synthetic.main.activity_get_phone.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.PublicResponse

class GetPhoneActivity : NewParent() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_get_phone)
    }

    override fun instantiateViews() {

    }

    override fun prepareToolbar() {
    }

    override fun setActivityContent() {

        // The button starts off and unclickable because the empty field cannot pass verify().
        okBtn.setOn(false)
        okBtn.isClickable=false
        phone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Empty text shows the hint at 14f; any typed character switches to 20f and clears
                // the hint.
                if (s.length == 0) {
                    phone.textSize = 14f
                    phone.gravity = Gravity.START
                    phone.gravity = Gravity.CENTER_VERTICAL
                    phone.hint = "09XXXXXXXXX"

                } else {
                    phone.textSize = 20f
                    phone.gravity = Gravity.START
                    phone.gravity = Gravity.CENTER_VERTICAL
                    phone.hint = ""
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // This runs after every edit, so the button always follows verify() on the current
            // text; for example, deleting one digit from a valid number turns it off again.
            override fun afterTextChanged(s: Editable) {
                if (verify()) {
                    okBtn.setOn(true)
                    okBtn.isClickable=true

                    KeyboardHelper.CloseKeyBorad(context)


                } else {
                    okBtn.setOn(false)
                    okBtn.isClickable=false

                }
            }


        })
        // Tapping the field applies the same empty-or-not hint rule as onTextChanged.
        phone.setOnClickListener {
            if (phone.text.length == 0) {
                phone.hint = "09XXXXXXXXX"
            } else {
                phone.hint = ""
            }
        }
    }

    override fun setViewListeners() {
        okBtn.setOnClickListener {
            // The loading state lasts until onResponse or onFailure calls stopLoadingState.
            okBtn.startLoadingState()


            // The number is sent exactly as typed, with media "sms" and the shared accept and
            // appVersion values.
            val call: Call<PublicResponse> =
                    ApiHelper.myApiInterface.requestToken(SharedObjects.accept, SharedObjects.appVersion, phone.text.toString(),media = "sms")
            call.enqueue(object : Callback<PublicResponse?> {
                override fun onResponse(
                        call: Call<PublicResponse?>,
                        response: Response<PublicResponse?>
                ) {
                    okBtn.stopLoadingState()

                    // A non-null body means the reply was parsed; error 0 is success, and any
                    // other value shows the body's messages.
                    if (response.body() != null) {
                        var result = response.body()!!


                        if (result.error == 0) {

                            // The number is saved before VerifyActivity starts, and finish()
                            // removes this screen so Back does not return to it.
                            SharedObjects.mobile=phone.text.toString()

                            val intent = Intent(context, VerifyActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            val toast = Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    } else {
                        // The body is always null in this branch, so the toast shows the reply's
                        // status text and ErrorHandler the server's message.
                        val toast = Toast.makeText(context, response.message(), Toast.LENGTH_SHORT)
                        toast.show()

                        ErrorHandler.handle(response.errorBody())
                    }
                }

                // This covers calls that got no reply at all; the toast shows the throwable's
                // message with " fail" appended.
                override fun onFailure(call: Call<PublicResponse?>, t: Throwable) {
                    okBtn.stopLoadingState()

                    val toast = Toast.makeText(context, t.message + " fail", Toast.LENGTH_SHORT)
                    toast.show()
                }
            })

        }


    }

    /**
     * The OK button's state depends only on this check of the field's current text.
     */
    internal fun verify(): Boolean {
        return StringHelper.validateMobile(phone.text.toString())
    }

    override fun getIntentData() {
    }

    override fun refreshContent() {
    }

}
