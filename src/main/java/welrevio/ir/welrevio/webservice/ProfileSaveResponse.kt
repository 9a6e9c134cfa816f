/*
 * Profile save result: only error code and message text, both null-initialized.
 */
package welrevio.ir.welrevio.webservice

class ProfileSaveResponse {
    var error: Int? = null
    var messages: String? = null
}
