/*
 * Card removal result with the same three fields as PublicResponse, all nullable.
 */
package welrevio.ir.welrevio.webservice

class RemoveCardResponse {

    var error: Int? = null
    var messages: String? = null
    var error_id: String? = null
}
