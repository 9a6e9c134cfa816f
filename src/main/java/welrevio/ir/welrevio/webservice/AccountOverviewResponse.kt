/*
 * Holds the reply of getAccountOverview; Gson fills each property from the JSON key with exactly
 * the same name, such as account_overview, and leaves it null when that key is absent.
 */
package welrevio.ir.welrevio.webservice

import welrevio.ir.welrevio.model.AccountOverview

class AccountOverviewResponse {
    var error: Int? = null
    var messages: String? = null
    var account_overview: AccountOverview? = null
}
