/*
 * Bundles the data returned at start-up: banks, activated cards, order schemas, forms, payment
 * methods, an account overview, exchange prices and transactions, plus an error code and message
 * text; every property is nullable and null by default.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.AccountOverview
import welrevio.ir.welrevio.model.BankCardBig
import welrevio.ir.welrevio.model.BankInfo
import welrevio.ir.welrevio.model.ExchangeRate
import welrevio.ir.welrevio.model.Form
import welrevio.ir.welrevio.model.Order
import welrevio.ir.welrevio.model.PaymentMethods
import welrevio.ir.welrevio.model.Transaction

class InitResponse {

    var error: Int? = null
    var messages: String? = null
    var banks: Map<String, BankInfo>? = null
    var activated_cards: ArrayList<BankCardBig>?= null
    var schema: Map<String, Order>? = null
    var forms: Map<String, Form>? = null
    var payment_methods:  PaymentMethods? = null
    var account_overview:  AccountOverview? = null
    /**
     * Two-level map: an outer and an inner String key are both needed to reach one ExchangeRate.
     */
    var prices: Map<String, Map<String, ExchangeRate>>? = null
    var financial: ArrayList<Transaction>? = null
}
