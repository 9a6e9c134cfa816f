/*
 * Lets the user add funds to their account balance by draft (card transfer) or by online payment,
 * and shows the balance before and after the entered amount. instantiateViews reads the enabled
 * methods, the current credit and the activated cards from SharedObjects; setViewListeners then
 * wires the controls and picks a default method by simulating taps. Each tap goes through
 * changeBackgroundColor, which sets selectedType. addFund uses selectedType, selectedCard and the
 * entered amount to choose and enqueue the matching Retrofit request. The card dialog calls back
 * into onCardSelected to replace the selected card.
 */
package welrevio.ir.welrevio.activities.transaction

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.helper.StringHelper

import kotlinx.android.synthetic.main.activity_balance_charge.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.bank.BankCardNewActivity
import welrevio.ir.welrevio.dialog.DialogCardSelectorFragment
import welrevio.ir.welrevio.helper.CurrencyTextWatcher
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.MaskTextWatcher
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.BankCardBig
import welrevio.ir.welrevio.model.BankCardLittle
import welrevio.ir.welrevio.webservice.AddFundsDraftResponse
import welrevio.ir.welrevio.webservice.AddFundsOnlineResponse
import welrevio.ir.welrevio.webservice.ApiHelper

class BalanceChargeActivity : ParentActivity(), DialogCardSelectorFragment.CardSelectedListener {
    /**
     * Full card model whose id is sent with both requests. It starts as the first activated card
     * and is replaced whenever onCardSelected runs.
     */
    var selectedCard: BankCardBig? = null
    var selectedCardLittle:BankCardLittle? = null
    /**
     * Counts only the draft and online methods enabled in SharedObjects.paymentMethods; cash never
     * raises it. setDefaultPaymentMethod reads it.
     */
    var visibleMethodCount = 0
    /**
     * Holds "DRAFT", "ONLINE" or null. Only changeBackgroundColor writes it, and addFund branches
     * on it.
     */
    var selectedType: String? = null

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_balance_charge)
    }

    override fun instantiateViews() {
        // The currency watcher puts grouping commas into the text, so the balance watcher and
        // addFund strip commas before using the number.
        priceEdt.addTextChangedListener(CurrencyTextWatcher(priceEdt))
        dateEdt.addTextChangedListener(MaskTextWatcher(dateEdt, "####/##/##"))
        // draft and online are non-null asserted, so a null flag in paymentMethods throws here.
        if (SharedObjects.paymentMethods.draft!!){
            payCard.visibility =View.VISIBLE
            draft_account.text = (SharedObjects.paymentMethods.draft_account)
            draft_account_holder.text = (SharedObjects.paymentMethods.draft_account_holder)
            visibleMethodCount++
        }else    payCard.visibility =View.GONE
        if (SharedObjects.paymentMethods.online!!){
            visibleMethodCount++
            payOnline.visibility =View.VISIBLE
        }
        else payOnline.visibility =View.GONE

        // Credit is shown grouped in threes with the toman suffix; both labels start equal until
        // an amount is typed.
        currentBalance.text = "${StringHelper.get3Digits(SharedObjects.user.credit.toString())} تومان "
        newBalance.text = "${StringHelper.get3Digits(SharedObjects.user.credit.toString())} تومان "
        // If activated_cards is null, the safe call yields null, which is not equal to 0, and get
        // on null gives null, so selectedCard stays null. An empty list skips the assignment.
        if (SharedObjects.init.activated_cards?.size != 0) {
            selectedCard = SharedObjects.init.activated_cards?.get(0)
        }
        if(selectedCard!=null){
            bankName.text = selectedCard!!.bank_name
        }
    }

    override fun setViewListeners() {
        payCardImg.setOnClickListener {
            changeBackgroundColor(it)
        }
        payOnlineImg.setOnClickListener {
            changeBackgroundColor(it)
        }
        payCashImg.setOnClickListener {
            changeBackgroundColor(it)
        }
        back.setOnClickListener {
            onBackPressed()
        }

        newCard.setOnClickListener {
            startActivity(Intent(context, BankCardNewActivity::class.java))
        }
        bankCardLayout.setOnClickListener {
            val bankCardFragment = DialogCardSelectorFragment()
            bankCardFragment.listener=this
            // The dialog is handed selectedCardLittle so it can mark a current choice.
            bankCardFragment.selectedCard= selectedCardLittle
            bankCardFragment.show(supportFragmentManager, bankCardFragment.tag)
        }
        // A second watcher on the same field recomputes the new balance. For example, credit 2000
        // and text "1,500" parse to 1500 and show 3,500.
        priceEdt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field skips the update, so newBalance keeps the last computed
                // value.
                if (s!!.length > 0) {
                    val price = s.toString().replace(",", "").toLong()
                    val credit = SharedObjects.user.credit
                    val allPrice: Long? = credit?.plus(price)
                    newBalance.text = "${StringHelper.get3Digits(allPrice.toString())} تومان "
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        // Runs after the image click listeners are set, because the default choice is made through
        // performClick on them.
        setDefaultPaymentMethod()
        addFundsBtn.setOnClickListener {
            addFundsBtn.startLoadingState()
            addFund()
        }
        draft_account.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("voucher_code", draft_account.text.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context,"${draft_account.text.toString()} copied",Toast.LENGTH_SHORT).show()
         }
    }

    private fun setDefaultPaymentMethod() {
        // Each performClick overrides the previous one, so the last visible method wins. Online
        // takes precedence over cash, and cash over card; with only card visible, selectedType
        // becomes "DRAFT".
        if (payCard.visibility == View.VISIBLE)  payCardImg.performClick()
        if (payCash.visibility == View.VISIBLE) payCashImg.performClick()
        if (payOnline.visibility == View.VISIBLE ) payOnlineImg.performClick()

         // with a single payment method there is nothing to choose, so hide the options
         if (visibleMethodCount==1){
             payOnline.visibility=View.GONE
             payCard.visibility=View.GONE
             payCash.visibility=View.GONE
         }
    }

    private fun addFund() {

        // Only "ONLINE" and "DRAFT" send a request; any other selectedType sends nothing and ends
        // the button's loading state.
        when (selectedType) {
            "ONLINE" -> {
                // The call is enqueued asynchronously, and the button stays in its loading state
                // until one of the callbacks stops it.
                ApiHelper.myApiInterface.addFundsOnline(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    "ONLINE",
                    selectedCard?.id.toString(),
                    priceEdt.text.toString().replace(",", "")
                ).enqueue(object : Callback<AddFundsOnlineResponse> {
                    override fun onResponse(
                        call: Call<AddFundsOnlineResponse>,
                        response: Response<AddFundsOnlineResponse>
                    ) {
                        addFundsBtn.stopLoadingState()
                        // Retrofit gives a null body for an unsuccessful HTTP status, so that case
                        // is passed to ErrorHandler with the error body.
                        if (response.body() != null) {
                            // error equal to 0 is the success case; any other value shows the
                            // server's message and leaves the screen open.
                            if (response.body()!!.error == 0) {
                                Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_LONG).show()
                                val uri: Uri = Uri.parse(response.body()!!.gateway_link)
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // The gateway link is opened with ACTION_VIEW. When the user comes
                                // back, onResume rewrites the balance labels from
                                // SharedObjects.user.credit.
                                startActivityForResult(intent, 0)
                            } else {
                                Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            ErrorHandler.handle(response.errorBody())
                        }
                    }
                    override fun onFailure(call: Call<AddFundsOnlineResponse>, t: Throwable) {
                        addFundsBtn.stopLoadingState()
                        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                    }
                })
            }
            "DRAFT" -> {
                // Besides the card id and the comma-stripped amount, the draft request sends the
                // receipt text and the date as typed in the ####/##/## mask.
                ApiHelper.myApiInterface.addFundsDraft(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    "DRAFT",
                    selectedCard?.id.toString(),
                    priceEdt.text.toString().replace(",", ""),
                    bank_receipt.text.toString(),
                    dateEdt.text.toString()
                ).enqueue(object : Callback<AddFundsDraftResponse> {
                    override fun onResponse(
                        call: Call<AddFundsDraftResponse>,
                        response: Response<AddFundsDraftResponse>
                    ) {
                        addFundsBtn.stopLoadingState()
                        if (response.body() != null) {
                            if (response.body()!!.error == 0) {
                                Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_LONG).show()
                                // Unlike the online path, a successful draft closes the activity.
                                finish()
                            } else {
                                Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_LONG).show()
                            }
                        } else {
                            ErrorHandler.handle(response.errorBody())
                        }

                    }
                    override fun onFailure(call: Call<AddFundsDraftResponse>, t: Throwable) {
                        addFundsBtn.stopLoadingState()
                        Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()

                    }
                })
            }
            else -> addFundsBtn.stopLoadingState()
        }

    }

    /**
     * First resets all three options to their disabled background, icon and regular font. Then it
     * highlights only the tapped view and records its method.
     */
    private fun changeBackgroundColor(view: View) {
        payCardImgL.setBackgroundResource(R.drawable.bg_btn_pay_disable)
        payOnlineImgL.setBackgroundResource(R.drawable.bg_btn_pay_disable)
        payCashImg.setBackgroundResource(R.drawable.bg_btn_pay_disable)
        payCashImg.setImageResource(R.drawable.ic_pay_cash_us)
        payOnlineImg.setImageResource(R.drawable.ic_pay_online_us)
        payCardImg.setImageResource(R.drawable.ic_pay_card_us)
        // Both typefaces are loaded from assets again on every tap.
        val typeFace = Typeface.createFromAsset(context.assets, "fonts/shabnam_farsi.ttf")
        val typeFaceB = Typeface.createFromAsset(context.assets, "fonts/shabnam_bold.ttf")
        payCardTxt.typeface = typeFace
        payCashTxt.typeface = typeFace
        payOnlineTxt.typeface = typeFace
        // The view is compared by reference against the three image views, so a view that matches
        // none leaves every option disabled and selectedType unchanged.
        if (view == payCardImg) {
            payCardImgL.setBackgroundResource(R.drawable.bg_btn_pay_enable)
            payCardImg.setImageResource(R.drawable.ic_pay_card)
            payCardTxt.typeface = typeFaceB
            // The receipt and date inputs are shown only for the draft method.
            draftSubmitLayout.visibility = View.VISIBLE
            this.selectedType = "DRAFT"

        } else if (view == payCashImg) {
            payCashImg.setBackgroundResource(R.drawable.bg_btn_pay_enable)
            payCashImg.setImageResource(R.drawable.ic_pay_cash)
            payCashTxt.typeface = typeFaceB
            draftSubmitLayout.visibility = View.GONE
            // Cash takes no request here, so no earlier online or draft choice is kept.
            this.selectedType = null

        } else if (view == payOnlineImg) {
            payOnlineImgL.setBackgroundResource(R.drawable.bg_btn_pay_enable)
            payOnlineImg.setImageResource(R.drawable.ic_pay_online)
            payOnlineTxt.typeface = typeFaceB
            draftSubmitLayout.visibility = View.GONE
            this.selectedType = "ONLINE"
        }

    }

    /**
     * The dialog returns the short card model; it is copied field by field into the full model
     * used for the request's card id, and kept so the dialog marks it next time.
     */
    override fun onCardSelected(bankCardLittle: BankCardLittle) {
        selectedCardLittle = bankCardLittle
        // Only the bank name is shown for the chosen card.
        bankName.text = bankCardLittle.bank_name
        this.selectedCard = BankCardBig(bankCardLittle.id,bankCardLittle.bank_key,
        bankCardLittle.bank_name,bankCardLittle.card_number,bankCardLittle.card_number_present)
    }

    /**
     * These ParentActivity hooks have empty bodies here; all setup happens in instantiateViews and
     * setViewListeners.
     */
    override fun prepareToolbar() {}

    override fun getIntentData() {}

    override fun refreshContent() {}

    override fun setActivityContent() {}

    /**
     * Both labels are reset to the current credit, so newBalance no longer includes any amount
     * still in priceEdt until the text changes again.
     */
    override fun onResume() {
        super.onResume()
        currentBalance.text = "${StringHelper.get3Digits(SharedObjects.user.credit.toString())} تومان "
        newBalance.text = "${StringHelper.get3Digits(SharedObjects.user.credit.toString())} تومان "
    }
}
