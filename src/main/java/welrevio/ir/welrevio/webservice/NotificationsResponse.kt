/*
 * Notification list with error code and message text; every field starts null.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.Notification

class NotificationsResponse {
    var error: Int? = null
    var messages: String? = null
    var notifications: ArrayList<Notification>? = null

}
