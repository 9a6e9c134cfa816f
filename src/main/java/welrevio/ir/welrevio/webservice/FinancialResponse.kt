/*
 * Holds one page of transactions grouped under string keys, with paging fields and a credit value;
 * each property starts as null and stays null unless set.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Transaction

class FinancialResponse {

    var error: Int? = null
    var messages: String? = null
    var transactions: Map<String, ArrayList<Transaction>>? = null
    var current_page: Int? = null
    var first_page_url: String? = null
    var last_page: Int? = null
    var last_page_url: String? = null
    /**
     * Typed as String, unlike the Int paging fields beside it.
     */
    var per_page: String? = null
    var next_page_url: String? = null
    var prev_page_url: String? = null
    var from: Int? = null
    var to: Int? = null
    var total: Int? = null
    var user_credit: Int? = null


}
