/*
 * Collects a new bank card number, mirrors it onto a card preview as the user types and sends it
 * to the server. Two watchers listen to the same field: MaskTextWatcher with a dashed four-by-four
 * pattern, and a second watcher that splits the text on dashes and copies each group into its own
 * preview view. The add button strips the dashes and posts the number with the shared accept,
 * version and token values. On success it asks BankCardsActivity to refresh, sets result 130 and
 * finishes.
 */
package welrevio.ir.welrevio.activities.bank

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.MaskTextWatcher
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.AddNewCardResponse
import welrevio.ir.welrevio.webservice.ApiHelper

class BankCardNewActivity : ParentActivity() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_bank_card_new)
    }

    override fun getIntentData() {

    }

    override fun instantiateViews() {
        // Both the name field and the preview label show the name held in SharedObjects.user.
        findViewById<TextView>(R.id.nameEdt).text = SharedObjects.user.name
        findViewById<TextView>(R.id.name).text = SharedObjects.user.name
    }

    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        // The pattern groups the number as four blocks of four separated by dashes. The preview
        // watcher below splits on those same dashes.
        findViewById<EditText>(R.id.bankCardEdt).addTextChangedListener(
                MaskTextWatcher(
                        findViewById<EditText>(R.id.bankCardEdt),
                        "####-####-####-####"
                )
        )

        findViewById<EditText>(R.id.bankCardEdt)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                    ) {

                    }

                    override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                    ) {
                        // Each later group is shown only once the text is long enough to reach it,
                        // past 5, 10 and 15 characters, which are the positions just after each
                        // dash. For "1234-56" (length 7) the split gives "1234" and "56", so first
                        // and second are filled while third and fourth are blanked. Groups past
                        // the text are also blanked when characters are deleted.
                        s?.let {
                            val cardNumberParts = s.split("-")

                            findViewById<TextView>(R.id.first).text =
                                    s.split("-")[0]
                            findViewById<TextView>(R.id.second).text =
                                    if (s.length > 5 && cardNumberParts.size >= 2) s.split("-")[1] else ""
                            findViewById<TextView>(R.id.third).text =
                                    if (s.length > 10 && cardNumberParts.size >= 3) s.split("-")[2] else ""
                            findViewById<TextView>(R.id.fourth).text =
                                    if (s.length > 15 && cardNumberParts.size == 4) s.split("-")[3] else ""

                        }
                    }
                })

        // The loading state starts before the call and is stopped in both callbacks.
        findViewById<HivaButton>(R.id.addCardBtn).setOnClickListener {
            findViewById<HivaButton>(R.id.addCardBtn).startLoadingState()
            // Dashes are removed so only the digits are sent: "1234-5678-9012-3456" goes out as
            // "1234567890123456".
            ApiHelper.myApiInterface.addNewCard(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    findViewById<EditText>(R.id.bankCardEdt).text.toString().replace("-", "")
            )
                    .enqueue(object : Callback<AddNewCardResponse> {
                        override fun onResponse(
                                call: Call<AddNewCardResponse>,
                                response: Response<AddNewCardResponse>
                        ) {
                            findViewById<HivaButton>(R.id.addCardBtn).stopLoadingState()
                            response.body()?.let {
                                // Error code 0 means the card was added. The first server message
                                // is shown, the cards list is refreshed, and result 130 tells the
                                // caller a card was added before the screen closes. Any other code
                                // shows all messages, one per line, and keeps the screen open so
                                // the user can edit and try again.
                                if (it.error == 0) {
                                    Toast.makeText(context, it.messages?.get(0), Toast.LENGTH_LONG).show()
                                    BankCardsActivity.refreshActivatedCards()
                                    setResult(130)
                                    finish()
                                } else {
                                    Toast.makeText(context, it.messages?.joinToString("\n"), Toast.LENGTH_LONG).show()
                                }
                            }

                            // Runs only when Retrofit produced no parsed body, as with a
                            // non-success HTTP status; the raw error body goes to ErrorHandler.
                            response.body() ?: run {
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        // A network or conversion failure shows the exception message and closes
                        // the screen without setting a result code.
                        override fun onFailure(call: Call<AddNewCardResponse>, t: Throwable) {
                            Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                            finish()
                            findViewById<HivaButton>(R.id.addCardBtn).stopLoadingState()
                        }
                    })


        }

    }

    override fun setActivityContent() {

    }

    override fun prepareToolbar() {

    }

    override fun refreshContent() {

    }

}
