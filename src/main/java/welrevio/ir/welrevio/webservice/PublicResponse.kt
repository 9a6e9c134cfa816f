/*
 * Generic result: error code, message text and string error id, all nullable.
 */
package welrevio.ir.welrevio.webservice

class PublicResponse {

    var error: Int? = null
    var messages: String? = null
    var error_id: String? = null
}
