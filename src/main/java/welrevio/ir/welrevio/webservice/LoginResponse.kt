/*
 * Login result: error code, messages, token and user, all initially null.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.User

class LoginResponse {
    var error: Int? = null
    var messages: String? = null
    var token: String? = null
    var user: User? = null
}
