/*
 * Receipt list and user credit with error code and message; all fields start null.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Receipt

class OrderReceiptResponse {

    var error: Int? = null
    var messages: String? = null
    var user_credit: Int? = null
    var receipt: ArrayList<Receipt>? = null


}
