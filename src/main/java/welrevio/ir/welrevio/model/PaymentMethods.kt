/*
 * Holds which payment methods are enabled, plus the draft account and its holder.
 */
package welrevio.ir.welrevio.model

class PaymentMethods {
    var online: Boolean ?= null
    var draft: Boolean ?= null
    var credit: Boolean ?= null
    var draft_account: String ?= null
    var draft_account_holder: String ?= null
}
