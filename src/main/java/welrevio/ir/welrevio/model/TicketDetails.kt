package welrevio.ir.welrevio.model

import java.util.ArrayList

/**
 * One ticket with its opening message and the replies that followed.
 */
class TicketDetails {
    var id: Int? = null
    var content: String? = null
    var attachment: String? = null
    var creator: String? = null
    var created_at: String? = null
    var created_ago: String? = null
    var status: String? = null
    /**
     * Holds only the replies, not the opening message, and is null when the server sends none.
     */
    var replies: ArrayList<TicketReply>? = null
}
