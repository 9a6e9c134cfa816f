/*
 * Holds the reply of checkoutDraft: the user's credit, the OrdersItem and a DraftRequest, each
 * null when its key is missing.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.DraftRequest
import welrevio.ir.welrevio.model.OrdersItem

class CheckoutDraftResponse {
    var error: Int? = null
    var messages: String? = null
    var user_credit: Int? = null
    var order: OrdersItem? = null
    var request: DraftRequest? = null
}
