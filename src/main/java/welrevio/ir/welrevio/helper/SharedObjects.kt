/*
 * Getters read FastSave or the current init on every access, so assigning a new init is seen at
 * once by banks, schema and the rest. A null field in the reply yields an empty map, an empty list
 * or a fresh default object, never null. Only accountOverview and lastTransactions write back, and
 * they write into whichever init is current at that moment.
 */
package welrevio.ir.welrevio.helper

import com.appizona.yehiahd.fastsave.FastSave

import java.util.ArrayList

import welrevio.ir.welrevio.model.AccountOverview
import welrevio.ir.welrevio.model.BankCardBig
import welrevio.ir.welrevio.model.BankInfo
import welrevio.ir.welrevio.model.Department
import welrevio.ir.welrevio.model.ExchangeRate
import welrevio.ir.welrevio.model.Form
import welrevio.ir.welrevio.model.Order
import welrevio.ir.welrevio.model.PaymentMethods
import welrevio.ir.welrevio.model.Transaction
import welrevio.ir.welrevio.model.User
import welrevio.ir.welrevio.webservice.InitResponse

/**
 * State shared by every screen. token, userTopic and rememberMe are kept in FastSave under keys
 * of the same name; banks, schema, forms, prices and the rest are read from the last init reply.
 */
object SharedObjects {
    const val accept = "application/json"
    var appVersion = ""
    var mobile = ""
    var miniToken = ""

    /**
     * Falls back to an empty string if FastSave returns null, so callers test for empty rather
     * than for null.
     */
    var token: String
        get() = FastSave.getInstance().getString("token") ?: ""
        set(value) {
            FastSave.getInstance().saveString("token", value)
        }
    var userTopic: String
        get() = FastSave.getInstance().getString("userTopic") ?: ""
        set(value) {
            FastSave.getInstance().saveString("userTopic", value)
        }
    var rememberMe: Boolean
        get() = FastSave.getInstance().getBoolean("rememberMe")
        set(value) {
            FastSave.getInstance().saveBoolean("rememberMe", value)
        }

    /**
     * Replaced as a whole by assigning a new reply; writes made through accountOverview or
     * lastTransactions go into the old object and are dropped by that replacement.
     */
    var init = InitResponse()
    var user = User()
    var departments: ArrayList<Department>? = null
    var cards: ArrayList<BankCardBig>? = null

    val banks: Map<String, BankInfo> get() = init.banks ?: emptyMap()
    val schema: Map<String, Order> get() = init.schema ?: emptyMap()
    val forms: Map<String, Form> get() = init.forms ?: emptyMap()
    val prices: Map<String, Map<String, ExchangeRate>> get() = init.prices ?: emptyMap()
    val paymentMethods: PaymentMethods get() = init.payment_methods ?: PaymentMethods()
    /**
     * When activated_cards is null, each read builds a new empty list that is not stored in init,
     * so items added to it are lost.
     */
    val activatedCards: ArrayList<BankCardBig> get() = init.activated_cards ?: ArrayList()
    var accountOverview: AccountOverview
        get() = init.account_overview ?: AccountOverview()
        set(value) {
            init.account_overview = value
        }
    var lastTransactions: ArrayList<Transaction>
        get() = init.financial ?: ArrayList()
        set(value) {
            init.financial = value
        }

    /**
     * Kept only in memory, unlike token; a form key that was never set reads as not accepted.
     */
    private val acceptedTerms = HashMap<String, Boolean>()

    fun getTermsStatus(formKey: String) = acceptedTerms[formKey] ?: false

    fun setTermsStatus(formKey: String, accepted: Boolean) {
        acceptedTerms[formKey] = accepted
    }
}
