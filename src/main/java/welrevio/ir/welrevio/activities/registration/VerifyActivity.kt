/*
 * Runs the phone-verification step: the user types a four-digit code into four one-character
 * fields, the code is checked with the server along with SharedObjects.mobile, and the result
 * leads to either the login or the registration screen. Text watchers move focus forward when a
 * field gets one character and back when it is emptied. Every background helper ends by calling
 * verify(), so the OK button's enabled state follows whether all four fields are filled. A
 * CountDownTimer held in timer keeps the resend link locked for about a minute; it is started with
 * the content and restarted after each accepted resend.
 */
package welrevio.ir.welrevio.activities.registration

import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat

import hivatec.ir.hivatectools.helper.FormatHelper
import hivatec.ir.hivatectools.helper.KeyboardHelper

import kotlinx.android.synthetic.main.activity_verify.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.EvaluateTokenResponse
import welrevio.ir.welrevio.webservice.PublicResponse

class VerifyActivity : NewParent() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_verify)
    }

    /**
     * Nothing is read from the intent; the number being verified comes from SharedObjects.mobile.
     */
    override fun getIntentData() {

    }

    override fun prepareToolbar() {

    }

    /**
     * Starts with all fields empty and the first one highlighted and focused; the helpers'
     * verify() calls leave OK disabled.
     */
    override fun instantiateViews() {
        resetDigits()
    }

    override fun setViewListeners() {
        // Clickable only after the countdown ends, since countDown() turns clickability off and
        // onFinish turns it back on.
        sendAgain.setOnClickListener {
            sendMiniToken()
        }

        changePhone.setOnClickListener {
            // finish() removes this screen, so the user does not come back to it from the
            // phone-entry screen.
            val intent = Intent(context, GetPhoneActivity::class.java)
            startActivity(intent)
            finish()
        }

        back.setOnClickListener {
            onBackPressed()
        }

        // Tapping a field only repaints it as selected; it does not clear it or move focus, and
        // verify() runs again through the helper.
        first.setOnClickListener {
            selectedBackground(first)
        }

        second.setOnClickListener {
            selectedBackground(second)
        }

        third.setOnClickListener {
            selectedBackground(third)
        }

        fourth.setOnClickListener {
            selectedBackground(fourth)
        }

        okBtn.setOnClickListener {
            // The loading state is stopped in both onResponse and onFailure, so every outcome of
            // the request ends it.
            okBtn.startLoadingState()
            // The code is the four fields joined in order, e.g. 1, 2, 3, 4 gives "1234"; the last
            // field's Editable becomes text through string concatenation.
            ApiHelper.myApiInterface.evaluateToken(
                SharedObjects.accept,
                SharedObjects.appVersion, SharedObjects.mobile,
                first.text.toString() + second.text.toString() + third.text.toString() + fourth.text
            ).enqueue(object : Callback<EvaluateTokenResponse> {
                override fun onResponse(
                    call: Call<EvaluateTokenResponse>,
                    response: Response<EvaluateTokenResponse>
                ) {
                    okBtn.stopLoadingState()
                    // With no parsed body, as for a non-success HTTP status, the error body goes
                    // to ErrorHandler instead of a toast.
                    if (response.body() != null) {
                        if (response.body()!!.error == 0) {
                            // Saved only when the server accepts the code (error 0), and it is the
                            // same four-digit string that was sent.
                            SharedObjects.miniToken =
                                first.text.toString() + second.text.toString() + third.text.toString() + fourth.text.toString()
                            // account_exists picks the next screen: an existing account goes to
                            // login, otherwise to registration, and either way this screen is
                            // finished.
                            if (response.body()!!.account_exists!!) {
                                startActivity(Intent(context, LoginActivity::class.java))
                                finish()
                            } else {
                                startActivity(Intent(context, RegistrationActivity::class.java))
                                finish()
                            }
                        } else {
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                // Called when no HTTP response arrives, such as on a network or parsing error; the
                // throwable's message is shown as it is.
                override fun onFailure(call: Call<EvaluateTokenResponse>, t: Throwable) {
                    okBtn.stopLoadingState()
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    private fun sendMiniToken() {
        // Clearing the digits fires the fields' text watchers, which move focus back; resetDigits
        // then puts it on the first field, and verify() disables the OK button until a new code is
        // typed.
        resetDigits()
        // Asks for a new code by SMS for the same number; the countdown restarts only when the
        // server reports error 0, so a rejected request leaves the resend link clickable.
        ApiHelper.myApiInterface.requestToken(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.mobile,
            "sms"
        ).enqueue(object : Callback<PublicResponse> {
            override fun onResponse(
                call: Call<PublicResponse>,
                response: Response<PublicResponse>
            ) {
                okBtn.stopLoadingState()
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                        countDown()
                    } else {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * countDown() and verify() run first, so the screen opens with resend locked and OK disabled,
     * and then the four fields are wired into a chain.
     */
    override fun setActivityContent() {
        countDown()
        verify()
        first.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Advances only when the field holds exactly one character; the first field has no
                // afterTextChanged step because there is no earlier field to fall back to.
                if (s!!.isNotEmpty()) {
                    if (s.length == 1) {
                        second.requestFocus()
                        selectedBackground(second)
                        fullBackground(first)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        second.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    if (s.length == 1) {
                        third.requestFocus()
                        selectedBackground(third)
                        fullBackground(second)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // When the field is emptied, e.g. by deleting its digit, focus and the selected
                // look move back one field and this field is shown as unselected.
                if (s!!.isEmpty()) {
                    first.requestFocus()
                    selectedBackground(first)
                    unSelectedBackground(second)
                }
            }
        })

        third.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    if (s.length == 1) {
                        fourth.requestFocus()
                        selectedBackground(fourth)
                        fullBackground(third)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s!!.isEmpty()) {
                    second.requestFocus()
                    selectedBackground(second)
                    unSelectedBackground(third)
                }
            }
        })

        fourth.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()) {
                    if (s.length == 1) {
                        // The last field has no next field, so a filled fourth digit enables OK
                        // directly and closes the keyboard; fullBackground's verify() then checks
                        // the other three again.
                        okBtn.on = true
                        okBtn.isClickable = true
                        KeyboardHelper.CloseKeyBorad(context)
                        fullBackground(fourth)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s!!.isEmpty()) {
                    third.requestFocus()
                    selectedBackground(third)
                    unSelectedBackground(fourth)
                }
            }
        })
    }

    /**
     * Nothing to refresh; the screen's state lives in the fields and the timer.
     */
    override fun refreshContent() {

    }

    /** The running resend timer; a new one cancels it, and so does leaving the screen. */
    private var timer: CountDownTimer? = null

    /**
     * Shared by screen start and each successful resend.
     */
    private fun countDown() {
        timer?.cancel()
        sendAgain.isClickable = false
        sendAgain.setTextColor(ContextCompat.getColor(context, R.color.Gray))
        // The timer runs 61000 ms with a 1000 ms interval; each tick shows the whole seconds left
        // after integer division, e.g. 45500 ms shows 45, converted by
        // FormatHelper.toPersianNumberLong.
        timer = object : CountDownTimer(61000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countDown.text =
                    FormatHelper.toPersianNumberLong(millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                // Unlocks the resend link and sets the counter text to its end value.
                sendAgain.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                sendAgain.isClickable = true
                countDown.text = "۰"
            }
        }.start()
    }

    override fun onDestroy() {
        // Stops any pending ticks so onTick and onFinish do not update the views of a destroyed
        // activity.
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Clears all digits and restores the starting look; text colour is not reset here, so an empty
     * field keeps its last colour until it is selected or filled again.
     */
    private fun resetDigits() {
        first.text.clear()
        second.text.clear()
        third.text.clear()
        fourth.text.clear()

        selectedBackground(first)
        unSelectedBackground(second)
        unSelectedBackground(third)
        unSelectedBackground(fourth)
        first.requestFocus()
    }

    private fun fullBackground(digit: EditText) {
        // Marks a field that holds its digit: filled background and white text.
        digit.setBackgroundResource(R.drawable.bg_edt_verify_full)
        digit.setTextColor(ContextCompat.getColor(context, R.color.White))
        verify()
    }

    private fun unSelectedBackground(digit: EditText) {
        // Changes only the background, not the text colour, because it is applied to fields that
        // are empty.
        digit.setBackgroundResource(R.drawable.bg_edt_verify_unselected)
        verify()
    }

    private fun selectedBackground(digit: EditText) {
        // Marks the field waiting for input: selected background and text in the primary colour.
        digit.setBackgroundResource(R.drawable.bg_edt_verify_selected)
        digit.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        verify()
    }

    // The OK button is enabled only while all four digits are filled
    private fun verify() {
        // Because every background helper calls this, any mix of edits, clears and taps leaves OK
        // matching the current contents of the four fields.
        if (first.text.isNotEmpty() && second.text.isNotEmpty() && third.text.isNotEmpty() && fourth.text.isNotEmpty()) {
            okBtn.on = true
            okBtn.isClickable = true
        } else {
            okBtn.on = false
            okBtn.isClickable = false
        }
    }
}
