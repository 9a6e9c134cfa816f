/*
 * Holds the reply of addNewCard; messages is a list here, so the JSON value must be an array of
 * strings, not one string.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

class AddNewCardResponse {
    var error: Int? = null
    var messages: ArrayList<String>? = null
}
