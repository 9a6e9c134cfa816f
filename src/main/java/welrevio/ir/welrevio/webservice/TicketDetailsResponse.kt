/*
 * A single ticket's details with error code and message text; fields start null.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.TicketDetails

class TicketDetailsResponse {

    var error: Int? = null
    var messages: String? = null
    var ticket: TicketDetails? = null
}
