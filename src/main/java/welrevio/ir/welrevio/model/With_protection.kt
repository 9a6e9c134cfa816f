package welrevio.ir.welrevio.model

/**
 * The switch of a protection-code form field.
 */
class With_protection {
    var label: String? = null
    /**
     * Nullable, so a missing value is neither on nor off; pick a default where it is read.
     */
    var checked: Boolean? = null
}
