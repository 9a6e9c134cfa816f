package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.BankCardBig

/**
 * Gson-mapped bank account list; the cards list is null when the key is absent.
 */
class BankAccountsResponse {
    var error: Int? = null
    var messages: String? = null
    var cards: ArrayList<BankCardBig>? = null
}
