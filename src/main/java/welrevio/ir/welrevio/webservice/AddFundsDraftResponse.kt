/*
 * Holds the reply of addFundsDraft: error code, message, the user's credit as an Int and a
 * DraftRequest, each null when absent.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.DraftRequest

class AddFundsDraftResponse {
    var error: Int? = null
    var messages: String? = null
    var user_credit: Int? = null
    var request: DraftRequest? = null
}
