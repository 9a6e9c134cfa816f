/*
 * Shows the outcome of a payment from the data URI that opened this screen, then reports the
 * user's next choice back to the caller as a result code. getIntentData splits the URI into path
 * segments. setActivityContent uses the last segment to pick the success or failure look, clears
 * the PAYRESULT flag in FastSave and sets it again only on success. On success it also reloads the
 * profile through getUserCredit so SharedObjects.user is refreshed. The retry button, the
 * dashboard button and a back press each finish with their own code: 120, 100 and 110.
 */
package welrevio.ir.welrevio.activities

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.appizona.yehiahd.fastsave.FastSave

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.ProfileResponse

class PaymentResultActivity() : ParentActivity() {

    /**
     * Path segments of the launch URI, or null when the intent carried no data; setActivityContent
     * reads only the last element.
     */
    var result: List<String>? = null

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_payment_result)
    }

    override fun setActivityContent() {
        // Cleared first so that only the success branch leaves the flag true; a failed or
        // unmatched outcome leaves it false.
        FastSave.getInstance().saveBoolean("PAYRESULT", false)
        // A null result gets the same look as a failed payment, with retry visible. A last segment
        // that matches neither constant runs no branch, so the layout's own views stay as they
        // are.
        when (result?.get(result!!.size - 1)) {
            null -> {
                findViewById<ImageView>(R.id.resultImg).setImageResource(R.drawable.ic_cancel)
                findViewById<ImageView>(R.id.resultImg).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circle_alert)
                findViewById<TextView>(R.id.titlePayment).text = "پرداخت نا موفق"
                findViewById<TextView>(R.id.resultMsg).text = "متاسفانه پرداخت انجام نشد!"
                findViewById<HivaButton>(R.id.retryBtn).visibility = View.VISIBLE
            }
            MainActivity().PAYMENT_SUCCESS -> {
                FastSave.getInstance().saveBoolean("PAYRESULT", true)
                findViewById<ImageView>(R.id.resultImg).setImageResource(R.drawable.ic_check_green)
                findViewById<ImageView>(R.id.resultImg).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circle_confirm)
                findViewById<TextView>(R.id.titlePayment).text = "تایید پرداخت"
                findViewById<TextView>(R.id.resultMsg).text = "پرداخت با موفقیت انجام شد."
                findViewById<HivaButton>(R.id.retryBtn).visibility = View.INVISIBLE
                //get user credit
                getUserCredit()

            }
            MainActivity().PAYMENT_FAILED -> {
                findViewById<ImageView>(R.id.resultImg).setImageResource(R.drawable.ic_cancel)
                findViewById<ImageView>(R.id.resultImg).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_circle_alert)
                findViewById<TextView>(R.id.titlePayment).text = "پرداخت نا موفق"
                findViewById<TextView>(R.id.resultMsg).text = "متاسفانه پرداخت انجام نشد!"
                findViewById<HivaButton>(R.id.retryBtn).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fetches the profile with the shared accept, version and token values. Error code 0 replaces
     * SharedObjects.user; any other code shows the server messages; a missing body passes the
     * error body to ErrorHandler; a network failure shows the exception message.
     */
    private fun getUserCredit() {
        ApiHelper.myApiInterface.getProfile(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                response.body()?.let {
                    if (it.error == 0)
                        SharedObjects.user = it.user!!
                    else
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                } ?: run {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun getIntentData() {
        intent.let {
            it.data?.let { data ->
                result = data.toString().split("/".toRegex()).dropLastWhile { it.isEmpty() }
            }
        }
    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // Retry and dashboard finish with codes 120 and 100, so the caller can tell them apart
        // from a back press, which sends 110.
        findViewById<HivaButton>(R.id.retryBtn).setOnClickListener {
            setResult(120)
            finish()
        }

        findViewById<HivaButton>(R.id.dashboardBtn).setOnClickListener {
            setResult(100)
            finish()
        }
    }

    override fun onBackPressed() {
        // Set before super.onBackPressed so the code is already stored when the activity finishes.
        setResult(110)
        super.onBackPressed()
        finish()
    }

    override fun prepareToolbar() {

    }

    override fun refreshContent() {

    }

}
