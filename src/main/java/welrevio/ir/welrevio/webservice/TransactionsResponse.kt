/*
 * Flat list of transactions under financial, unlike FinancialResponse's keyed map; fields start
 * null.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Transaction

class TransactionsResponse {

    var error: Int? = null
    var financial: ArrayList<Transaction>? = null
    var messages: String? = null
}
