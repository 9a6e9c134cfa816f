/*
 * Holds the reply of both createOrder and createOrderNoImg, with the order under the order key.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.OrdersItem

class CreateOrderResponse {
    var error: Int? = null
    var messages: String? = null
    var order: OrdersItem? = null
}
