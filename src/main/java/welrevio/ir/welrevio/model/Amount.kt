package welrevio.ir.welrevio.model

/**
 * Amount half of an amount-and-currency form field; default_value holds what the user typed.
 */
class Amount {
    var name: String? = null
    var label: String? = null
    /**
     * Kept as the typed text, not a number; parse it where a value is needed.
     */
    var default_value: String? = null
}
