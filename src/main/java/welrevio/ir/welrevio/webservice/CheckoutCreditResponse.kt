/*
 * Holds the reply of checkoutCredit; price is an Int, so a fractional JSON number fails parsing.
 */
package welrevio.ir.welrevio.webservice

class CheckoutCreditResponse {
    var error: Int? = null
    var messages: String? = null
    var gateway: String? = null
    var price: Int? = null
    var payment_link: String? = null
}
