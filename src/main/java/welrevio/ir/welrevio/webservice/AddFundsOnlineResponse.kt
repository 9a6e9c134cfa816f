/*
 * Holds the reply of addFundsOnline; price is a String here, so Gson keeps a numeric JSON value as
 * its text.
 */
package welrevio.ir.welrevio.webservice

class AddFundsOnlineResponse {
    var error: Int? = null
    var messages: String? = null
    var user_credit: Int? = null
    var price: String? = null
    var gateway: String? = null
    var gateway_link: String? = null
}
