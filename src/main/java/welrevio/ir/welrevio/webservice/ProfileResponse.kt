/*
 * Profile fetch result: error code, messages and user, each initially null.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.User

class ProfileResponse {
    var error: Int? = null
    var messages: String? = null
    var user: User? = null
}
