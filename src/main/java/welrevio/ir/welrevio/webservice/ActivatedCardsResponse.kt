/*
 * Holds the reply of getActivatedCards; the activated_cards key parses into a list of BankCardBig,
 * and stays null when the key is missing.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList

import welrevio.ir.welrevio.model.BankCardBig

class ActivatedCardsResponse {
    var error: Int? = null
    var messages: String? = null
    var activated_cards: ArrayList<BankCardBig>? = null
}
