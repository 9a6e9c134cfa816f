/*
 * Holds the reply of getBlogs: a page of Blog posts plus the paging fields that describe that
 * page.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Blog

class BlogsResponse {

    var error: Int? = null
    var messages: String? = null
    var posts: ArrayList<Blog>? = null
    var current_page: Int? = null
    var first_page_url: String? = null
    var last_page: Int? = null
    var last_page_url: String? = null
    /**
     * Unlike the other page fields, this is a String, so Gson keeps a numeric value such as 10 as
     * the text "10".
     */
    var per_page: String? = null
    var next_page_url: String? = null
    /**
     * Typed as Any?, so Gson returns null, a String or a Double, with a JSON 2 becoming 2.0.
     */
    var prev_page_url: Any? = null
    var from: Int? = null
    var to: Int? = null
    var total: Int? = null
}
