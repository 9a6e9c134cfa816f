/*
 * Plain holder for a payment draft request: method, price, bank, receipt, payment date and status.
 * Several raw fields are paired with a _present counterpart, and all of them are null until set.
 */
package welrevio.ir.welrevio.model

class DraftRequest {

    var id: Long? = null
    var payment_method : String? = null
    var payment_method_present : String? = null
    var price : String? = null
    var bank_name : String? = null
    var bank_name_present : String? = null
    var bank_receipt : String? = null
    var payment_date : String? = null
    var status : String? = null
    var status_present : String? = null
    var created_at : String? = null
}
