/*
 * Holds the reply of checkoutOnline: error code, message, an Int price, and the gateway name and
 * link.
 */
package welrevio.ir.welrevio.webservice

class CheckoutOnlineResponse {
    var error: Int? = null
    var messages: String? = null
    var price: Int? = null
    var gateway: String? = null
    var gateway_link: String? = null
}
