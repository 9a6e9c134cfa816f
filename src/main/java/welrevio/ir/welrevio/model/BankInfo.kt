package welrevio.ir.welrevio.model

/**
 * A bank of init's banks map: its display name and logo URL.
 */
class BankInfo {
    var name: String? = null
    /**
     * A URL to load, not a local resource, and may be null.
     */
    var icon: String? = null
}
