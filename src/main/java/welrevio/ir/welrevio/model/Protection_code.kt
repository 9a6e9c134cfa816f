package welrevio.ir.welrevio.model

/**
 * The code input of a protection-code form field. name is used as a key of the order's query map,
 * which takes no null key, so it is not nullable.
 */
class Protection_code {
    var name: String = ""
    var label: String? = null
    var hint: String? = null
    /**
     * The prefilled code, if any; may be null, while name never is.
     */
    var default_value: String? = null
}
