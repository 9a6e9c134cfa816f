/*
 * Lets the user pay for one order by bank draft, by stored credit or through an online gateway,
 * and tells the caller when payment succeeded. getIntentData parses the order, instantiateViews
 * shows only the methods enabled in SharedObjects.paymentMethods and counts them, and
 * setViewListeners wires the controls and then preselects a method by simulating clicks. Each
 * method's click runs changeBackgroundColor, which stores selectedType; checkout later branches on
 * that string to pick the matching API call. Discount codes are checked separately and only change
 * the displayed price, while every checkout resends the code still in the field. Credit and online
 * checkouts open a link with request code 0, and onActivityResult closes the screen when the
 * stored PAYRESULT flag is true.
 */
package welrevio.ir.welrevio.activities.order

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.appizona.yehiahd.fastsave.FastSave
import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.helper.StringHelper
import hivatec.ir.hivatectools.views.HivaButton

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.bank.BankCardNewActivity
import welrevio.ir.welrevio.dialog.DialogCardSelectorFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.MaskTextWatcher
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.BankCardBig
import welrevio.ir.welrevio.model.BankCardLittle
import welrevio.ir.welrevio.model.OrdersItem
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.CheckoutCreditResponse
import welrevio.ir.welrevio.webservice.CheckoutDraftResponse
import welrevio.ir.welrevio.webservice.CheckoutOnlineResponse
import welrevio.ir.welrevio.webservice.OrderDetailsResponse

class OrderPaymentActivity : ParentActivity(), DialogCardSelectorFragment.CardSelectedListener {
    /**
     * Parsed from the "orderDetails" extra. The price labels and every checkout call dereference
     * it, its total or its id with !!, so it must be set before any of those run.
     */
    var order: OrdersItem? = null
    /**
     * Holds "DRAFT", "CREDIT" or "ONLINE" after a method is tapped, and null before that; checkout
     * sends nothing while it is null.
     */
    var selectedType: String? = null
    /**
     * Card whose id is sent with draft and online checkouts. It starts as the first activated card
     * and is replaced whenever onCardSelected runs.
     */
    var selectedCard: BankCardBig? = null
    /**
     * Set only by the card dialog and handed back to it as its preselection, so it stays null
     * until the user picks a card.
     */
    var selectedCardLittle: BankCardLittle? = null
    /**
     * Number of methods enabled by the server settings, from 0 to 3; setDefaultPaymentMethod hides
     * the choice rows when it is exactly 1.
     */
    var visibleMethodCount = 0
    override fun setActivityContent() {}
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_order_payment)
    }

    override fun prepareToolbar() {}
    override fun instantiateViews() {

        val date = findViewById<EditText>(R.id.dateEdt)
        // The mask shapes typed digits into a year/month/day pattern, and the draft checkout sends
        // this text exactly as shown.
        date.addTextChangedListener(MaskTextWatcher(date, "####/##/##"))
        val payment = SharedObjects.paymentMethods
        // Each flag is force-unwrapped, so a null draft, online or credit flag throws here. The
        // visibility set in these three blocks is what setDefaultPaymentMethod reads later.
        if (payment.draft!!) {
            findViewById<LinearLayout>(R.id.payCard).visibility = View.VISIBLE
            findViewById<TextView>(R.id.draft_account).text =
                SharedObjects.paymentMethods.draft_account
            findViewById<TextView>(R.id.draft_account_holder).text =
                SharedObjects.paymentMethods.draft_account_holder
            visibleMethodCount++
        } else {
            findViewById<LinearLayout>(R.id.payCard).visibility = View.GONE
        }
        if (payment.online!!) {
            findViewById<LinearLayout>(R.id.payOnline).visibility = View.VISIBLE
            visibleMethodCount++
        } else {
            findViewById<LinearLayout>(R.id.payOnline).visibility = View.GONE
        }
        if (payment.credit!!) {
            visibleMethodCount++
            findViewById<LinearLayout>(R.id.payCash).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.payCash).visibility = View.GONE
        }
        // onResume repeats this, so the balance shown stays current after the user comes back to
        // this screen.
        findViewById<TextView>(R.id.currentBalance).text =
            StringHelper.get3Digits(
                SharedObjects.user.credit.toString()
            ) + " تومان "
        // Preselects the first activated card when the list has items. A null list leaves
        // selectedCard null through the safe call, and an empty list skips the block.
        if (SharedObjects.init.activated_cards == null || SharedObjects.init.activated_cards!!.size != 0) {
            selectedCard = SharedObjects.init.activated_cards?.get(0)
        }
        // With no card the bank name keeps whatever text the layout gives it.
        if (selectedCard != null) {
            findViewById<TextView>(R.id.bankName).text = selectedCard!!.bank_name
        }
        findViewById<TextView>(R.id.titleOrderPayment).text = order?.title

    }

    override fun getIntentData() {
        // The extra must hold the JSON of a single OrdersItem.
        val gson = Gson()
        order =
            gson.fromJson<OrdersItem>(intent.getStringExtra("orderDetails"), OrdersItem::class.java)
    }

    override fun refreshContent() {}
    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
        // Draft and online both show the full order total, and the balance row is hidden because
        // credit does not enter these prices.
        findViewById<ImageView>(R.id.payCardImg).setOnClickListener { v ->
            findViewById<TextView>(R.id.paymentPrice).text =
                (StringHelper.get3Digits(
                    order!!.total!!.toString()
                ) + " تومان ")
            findViewById<RelativeLayout>(R.id.balanceLayout).visibility = View.GONE
            changeBackgroundColor(v)
        }
        findViewById<ImageView>(R.id.payOnlineImg).setOnClickListener { v ->
            findViewById<TextView>(R.id.paymentPrice).text =
                (StringHelper.get3Digits(
                    order!!.total.toString()
                ) + " تومان ")
            findViewById<RelativeLayout>(R.id.balanceLayout).visibility = View.GONE
            changeBackgroundColor(v)
        }
        // Credit shows only what the balance leaves to pay. With total 120000 and credit 50000 the
        // label reads 70000; with total 30000 and credit 50000 the difference of -20000 is written
        // first and then replaced by zero in the next check.
        findViewById<ImageView>(R.id.payCashImg).setOnClickListener { v ->
            findViewById<TextView>(R.id.paymentPrice).text =
                (StringHelper.get3Digits(
                    (order!!.total!! - SharedObjects.user.credit!!).toString()
                ) + " تومان ")
            if (order!!.total!! <= SharedObjects.user.credit!!) {
                findViewById<TextView>(R.id.paymentPrice).text = "۰ تومان "
            }
            // The balance row is visible only while credit is the chosen method.
            findViewById<RelativeLayout>(R.id.balanceLayout).visibility = View.VISIBLE
            changeBackgroundColor(v)
        }
        findViewById<TextView>(R.id.newCard).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    BankCardNewActivity::class.java
                )
            )
        }

        // Opens the card picker. Setting the listener to this activity routes the choice into
        // onCardSelected, and the earlier choice is passed so the dialog can mark it.
        findViewById<ConstraintLayout>(R.id.bankCardLayout).setOnClickListener {
            val dialogCardSelectorFragment = DialogCardSelectorFragment()
            dialogCardSelectorFragment.listener = this@OrderPaymentActivity
            dialogCardSelectorFragment.selectedCard = selectedCardLittle
            dialogCardSelectorFragment.show(
                supportFragmentManager,
                dialogCardSelectorFragment.tag
            )
        }
        // Must follow the three image listeners, because it selects a method through performClick;
        // called earlier, the clicks would find no handler and selectedType would stay null.
        setDefaultPaymentMethod()
        // The button stays in its loading state until one of checkout's callbacks stops it.
        findViewById<HivaButton>(R.id.paymentBtn).setOnClickListener {
            findViewById<HivaButton>(R.id.paymentBtn).startLoadingState()
            checkout()
        }
        // Tapping the draft account number copies it to the clipboard and confirms with a short
        // toast.
        findViewById<TextView>(R.id.draft_account).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                "voucher_code",
                findViewById<TextView>(R.id.draft_account).text.toString()
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context,
                findViewById<TextView>(R.id.draft_account).text.toString() + " copied",
                Toast.LENGTH_SHORT
            ).show()
        }
        // The old discount text is cleared first so a stale result is not shown while the new code
        // is checked.
        findViewById<HivaButton>(R.id.discountBtn).setOnClickListener {
            findViewById<HivaButton>(R.id.discountBtn).startLoadingState()
            findViewById<TextView>(R.id.discountTxt).text = ""
            checkDiscount()
        }

    }

    /**
     * Asks the server to price this order with the code typed in discountEdt. Only an error of
     * exactly 0 counts as success: then the receipt entries are scanned, the "total" entry
     * replaces the displayed price and the "discount" entry's value_present fills discountTxt. A
     * null or non-zero error shows the server messages instead. The code itself is not stored;
     * checkout reads the field again.
     */
    private fun checkDiscount() {
        ApiHelper.myApiInterface.checkDiscount(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            order?.id!!, findViewById<EditText>(R.id.discountEdt).text.toString()
        ).also {
            // Retrofit on Android delivers callbacks on the main thread, which is why views are
            // changed directly inside them.
            it.enqueue(object : Callback<OrderDetailsResponse?> {
                override fun onResponse(
                    call: Call<OrderDetailsResponse?>,
                    response: Response<OrderDetailsResponse?>
                ) {
                    // Stopping the loading state first keeps the button usable whatever the
                    // outcome.
                    findViewById<HivaButton>(R.id.discountBtn).stopLoadingState()
                    if (response.body() != null) {
                        // A missing error value is treated the same as a failure code.
                        if (response.body()!!.error == null || response.body()!!.error != 0) {
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            if (response.body()!!.receipt != null) {
                                for (receipt in response.body()!!.receipt!!) {
                                    if (receipt.name == "total") {
                                        if (selectedType == "CREDIT" || true) {
                                            findViewById<TextView>(R.id.paymentPrice).text =
                                                StringHelper.get3Digits(
                                                    receipt.value!!.toString()
                                                ) + " تومان "
                                        }
                                    }
                                    if (receipt.name == "discount") {
                                        findViewById<TextView>(R.id.discountTxt).text =
                                            receipt.value_present
                                    }
                                }
                            }
                        }
                    } else {
                        // Retrofit leaves the body null for unsuccessful HTTP responses, so the
                        // error body is passed to ErrorHandler.
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                // A network failure only re-enables the button; no message is shown.
                override fun onFailure(call: Call<OrderDetailsResponse?>, t: Throwable) {
                    findViewById<HivaButton>(R.id.discountBtn).stopLoadingState()
                }
            })
        }
    }

    /**
     * Taps each visible method in turn, card, then cash, then online, so the last visible one
     * wins: with all three enabled online is chosen, with only draft and credit enabled credit is.
     * It relies on instantiateViews having set visibility and visibleMethodCount. With a single
     * method the rows are hidden, but the selection made by its click stays, so checkout still
     * uses it.
     */
    private fun setDefaultPaymentMethod() {
        if (findViewById<LinearLayout>(R.id.payCard).visibility == View.VISIBLE) {
            findViewById<ImageView>(R.id.payCardImg).performClick()
        }
        if (findViewById<LinearLayout>(R.id.payCash).visibility == View.VISIBLE) {
            findViewById<ImageView>(R.id.payCashImg).performClick()
        }
        if (findViewById<LinearLayout>(R.id.payOnline).visibility == View.VISIBLE) {
            findViewById<ImageView>(R.id.payOnlineImg).performClick()
        }
        if (visibleMethodCount == 1) {
            findViewById<LinearLayout>(R.id.payCash).visibility = View.GONE
            findViewById<LinearLayout>(R.id.payCard).visibility = View.GONE
            findViewById<LinearLayout>(R.id.payOnline).visibility = View.GONE
        }
    }

    /**
     * Sends one request chosen by selectedType, and every branch includes the discount field's
     * text so the code shown goes with the payment. A null or unrecognised type sends nothing.
     */
    private fun checkout() {
        if (selectedType != null) {
            when (selectedType) {
                "DRAFT" -> ApiHelper.myApiInterface.checkoutDraft(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    order!!.id!!,
                    selectedCard?.id.toString(),
                    findViewById<EditText>(R.id.bank_receipt).text.toString(),
                    findViewById<EditText>(R.id.dateEdt).text.toString(),
                    findViewById<EditText>(R.id.discountEdt).text.toString()
                ).also {
                    // The draft sends the card id, the bank receipt number and the masked date. On
                    // an error of 0 it shows the message and closes without setting a result.
                    it.enqueue(object : Callback<CheckoutDraftResponse?> {
                        override fun onResponse(
                            call: Call<CheckoutDraftResponse?>,
                            response: Response<CheckoutDraftResponse?>
                        ) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                            if (response.body() != null) {
                                if (response.body()!!.error == 0) {
                                    Toast.makeText(
                                        context,
                                        response.body()!!.messages,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                                    finish()
                                }
                            } else {
                                // A null body means an unsuccessful HTTP response, handled from
                                // its error body.
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        // Unlike the other two branches, a failure here also shows the exception
                        // message.
                        override fun onFailure(call: Call<CheckoutDraftResponse?>, t: Throwable) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                            Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                        }
                    })
                }
                "CREDIT" -> ApiHelper.myApiInterface.checkoutCredit(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token, order!!.id!!,
                    findViewById<EditText>(R.id.discountEdt).text.toString()
                ).also {
                    // Credit sends no card. Success opens payment_link when the response carries
                    // one, and without it only the toast appears and the screen stays open.
                    it.enqueue(object : Callback<CheckoutCreditResponse?> {
                        override fun onResponse(
                            call: Call<CheckoutCreditResponse?>,
                            response: Response<CheckoutCreditResponse?>
                        ) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                            if (response.body() != null) {
                                // The error must be present and exactly 0; a missing value counts
                                // as failure.
                                if (response.body()!!.error != null && response.body()!!
                                        .error == 0
                                ) {
                                    Toast.makeText(
                                        context,
                                        response.body()!!.messages,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                                    if (response.body()!!.payment_link != null) {
                                        val uri = Uri.parse(response.body()!!.payment_link)
                                        val intent = Intent(Intent.ACTION_VIEW, uri)
                                        // Request code 0 matches the check in onActivityResult,
                                        // which decides whether the order is finished.
                                        startActivityForResult(intent, 0)
                                    }
                                }
                            } else {
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        override fun onFailure(call: Call<CheckoutCreditResponse?>, t: Throwable) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                        }
                    })
                }
                "ONLINE" -> ApiHelper.myApiInterface.checkoutOnline(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    order!!.id!!,
                    selectedCard?.id.toString(),
                    findViewById<EditText>(R.id.discountEdt).text.toString()
                ).also {
                    // Online success always opens gateway_link with request code 0, so the outcome
                    // is again settled in onActivityResult.
                    it.enqueue(object : Callback<CheckoutOnlineResponse?> {
                        override fun onResponse(
                            call: Call<CheckoutOnlineResponse?>,
                            response: Response<CheckoutOnlineResponse?>
                        ) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                            if (response.body() != null) {
                                if (response.body()!!.error != null && response.body()!!
                                        .error == 0
                                ) {
                                    Toast.makeText(
                                        context,
                                        response.body()!!.messages,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    val uri = Uri.parse(response.body()!!.gateway_link)
                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                    startActivityForResult(intent, 0)
                                }
                            } else {
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        override fun onFailure(
                            call: Call<CheckoutOnlineResponse?>,
                            t: Throwable
                        ) {
                            findViewById<HivaButton>(R.id.paymentBtn).stopLoadingState()
                        }
                    })
                }
            }
        }
    }

    /**
     * Resets all three options to their unselected look, then highlights the tapped one and
     * records its type for checkout. Any discount code and its result are cleared too, because a
     * discount is checked against one method's price.
     */
    private fun changeBackgroundColor(view: View) {
        // All three options are reset to the unselected look before one is highlighted.
        findViewById<CardView>(R.id.payCardImgL).setBackgroundResource(R.drawable.bg_btn_pay_disable)
        findViewById<CardView>(R.id.payOnlineImgL).setBackgroundResource(R.drawable.bg_btn_pay_disable)
        findViewById<CardView>(R.id.payCashImgL).setBackgroundResource(R.drawable.bg_btn_pay_disable)
        findViewById<ImageView>(R.id.payCashImg).setImageResource(R.drawable.ic_pay_cash_us)
        findViewById<ImageView>(R.id.payOnlineImg).setImageResource(R.drawable.ic_pay_online_us)
        findViewById<ImageView>(R.id.payCardImg).setImageResource(R.drawable.ic_pay_card_us)
        // Both fonts are loaded from the assets on every call.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/shabnam_farsi.ttf")
        val boldTypeface = Typeface.createFromAsset(context.assets, "fonts/shabnam_bold.ttf")
        findViewById<TextView>(R.id.payCardTxt).typeface = typeface
        findViewById<TextView>(R.id.payCashTxt).typeface = typeface
        findViewById<TextView>(R.id.payOnlineTxt).typeface = typeface
        findViewById<TextView>(R.id.discountTxt).text = ""
        findViewById<EditText>(R.id.discountEdt).text.clear()
        // Compares by identity with the three image views; any other view leaves all options
        // unselected and selectedType unchanged.
        if (view === findViewById<View>(R.id.payCardImg)) {
            findViewById<CardView>(R.id.payCardImgL).setBackgroundResource(R.drawable.bg_btn_pay_enable)
            findViewById<ImageView>(R.id.payCardImg).setImageResource(R.drawable.ic_pay_card)
            findViewById<TextView>(R.id.payCardTxt).typeface = boldTypeface
            // Draft shows the receipt and date form as well as the card selector.
            findViewById<ConstraintLayout>(R.id.draftSubmitLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.cardSelectTopLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.bankCardLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cardMessage).visibility = View.VISIBLE
            selectedType = "DRAFT"
        } else if (view === findViewById<View>(R.id.payCashImg)) {
            findViewById<CardView>(R.id.payCashImgL).setBackgroundResource(R.drawable.bg_btn_pay_enable)
            findViewById<ImageView>(R.id.payCashImg).setImageResource(R.drawable.ic_pay_cash)
            findViewById<TextView>(R.id.payCashTxt).typeface = boldTypeface
            // Credit needs no card or receipt, so both the draft form and the card selector are
            // hidden.
            findViewById<ConstraintLayout>(R.id.draftSubmitLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cardSelectTopLayout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.bankCardLayout).visibility = View.GONE
            findViewById<TextView>(R.id.cardMessage).visibility = View.GONE
            selectedType = "CREDIT"
        } else if (view === findViewById<View>(R.id.payOnlineImg)) {
            findViewById<CardView>(R.id.payOnlineImgL).setBackgroundResource(R.drawable.bg_btn_pay_enable)
            findViewById<ImageView>(R.id.payOnlineImg).setImageResource(R.drawable.ic_pay_online)
            findViewById<TextView>(R.id.payOnlineTxt).typeface = boldTypeface
            findViewById<ConstraintLayout>(R.id.draftSubmitLayout).visibility = View.GONE
            // Online uses a card but no receipt, so only the card selector is shown.
            findViewById<RelativeLayout>(R.id.cardSelectTopLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.bankCardLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cardMessage).visibility = View.VISIBLE
            selectedType = "ONLINE"
        }
    }

    /**
     * The card picker returns the small card model, which is converted into the big one so that
     * checkout can read its id. The dialog's own preselection uses selectedCardLittle.
     */
    override fun onCardSelected(bankCardLittle: BankCardLittle) {
        selectedCardLittle = bankCardLittle
        findViewById<TextView>(R.id.bankName).text = bankCardLittle.bank_name
        selectedCard = BankCardBig(
            bankCardLittle.id,
            bankCardLittle.bank_key,
            bankCardLittle.bank_name,
            bankCardLittle.card_number,
            bankCardLittle.card_number_present
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 covers both the credit and the online launch. The screen closes only when
        // PAYRESULT exists in FastSave and is true; otherwise it stays open for another try.
        if (requestCode == 0 && FastSave.getInstance()
                .isKeyExists("PAYRESULT") && FastSave.getInstance().getBoolean("PAYRESULT")
        ) {
            val intent = Intent()
            // The cast makes the call use the Serializable overload of putExtra, and a null id is
            // allowed.
            intent.putExtra("ORDERID", order?.id as Serializable?)
            // The result code is 140 rather than RESULT_OK, so a caller must check for that value.
            setResult(140, intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rereads the user's credit, so a balance that changed while the activity was paused
        // appears here.
        findViewById<TextView>(R.id.currentBalance).text = StringHelper.get3Digits(
            SharedObjects.user.credit.toString()
        ) + " تومان "
        // The price is reset to the full order total, so a discounted total shown earlier by
        // checkDiscount is replaced, while the discount text stays as it was.
        findViewById<TextView>(R.id.paymentPrice).text =
            (StringHelper.get3Digits(order!!.total!!.toString()) + " تومان ")
        // The credit option shows only what the credit leaves to pay, as its click does.
        if (selectedType == "CREDIT") findViewById<TextView>(R.id.paymentPrice).text =
            if (order!!.total!! <= SharedObjects.user.credit!!) "۰ تومان "
            else StringHelper.get3Digits((order!!.total!! - SharedObjects.user.credit!!).toString()) + " تومان "
    }
}
