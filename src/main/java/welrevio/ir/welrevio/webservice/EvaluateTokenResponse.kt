/*
 * Holds the reply of evaluateToken, adding account_exists and a String error_id to the error code
 * and message.
 */
package welrevio.ir.welrevio.webservice

class EvaluateTokenResponse {
    var error: Int? = null
    var messages: String? = null
    var account_exists: Boolean? = null
    var error_id: String? = null
}
