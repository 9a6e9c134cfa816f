/*
 * One order with its receipt list, user credit, error code and message; fields default to null.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.OrdersItem
import welrevio.ir.welrevio.model.Receipt

class OrderDetailsResponse {

    var error: Int? = null
    var messages: String? = null
    var order: OrdersItem? = null
    var user_credit: Int? = null
    var receipt: ArrayList<Receipt>? = null


}
