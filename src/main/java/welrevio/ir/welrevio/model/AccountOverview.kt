/*
 * Plain holder for an account summary's flags, counts and sums, every field nullable and null
 * until assigned.
 */
package welrevio.ir.welrevio.model

class AccountOverview {

    var verification_status: Boolean? = null
    var in_progress_orders: Int? = null
    var in_progress_tickets: Int? = null
    var sum_deposit: Int? = null
    var sum_orders: Int? = null
    var waiting_for_verification: Boolean? = null
    var unseen_notification: Int? = null

}
