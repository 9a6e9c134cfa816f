package welrevio.ir.welrevio.model

/**
 * Currency half of an amount-and-currency form field; default_value is the chosen key of options.
 */
class Currency {
    var name: String? = null
    var label: String? = null
    var default_value: String? = null
    /**
     * Maps each key to the label shown; only the key goes into default_value.
     */
    var options: Map<String, String>? = null
}
