/*
 * Ticket list with error code and message text; every field starts null.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Ticket

class TicketsResponse {
    var error: Int? = null
    var messages: String? = null
    var tickets: ArrayList<Ticket>? = null
}
