/*
 * One page of orders with paging metadata such as page numbers, page URLs and totals; every
 * property is nullable and null by default.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.OrdersItem

class OrdersResponse {

    var error: Int? = null
    var messages: String? = null
    var orders: ArrayList<OrdersItem>? = null
    var current_page: Int? = null
    var first_page_url: String? = null
    var last_page: Int? = null
    var last_page_url: String? = null
    var per_page: String? = null
    /**
     * Typed Any?, unlike the String prev_page_url.
     */
    var next_page_url: Any? = null
    var prev_page_url: String? = null
    var from: Int? = null
    var to: Int? = null
    var total: Int? = null

}
