package welrevio.ir.welrevio.model

/**
 * The signed-in user's profile as the server sends it; every field stays null when absent.
 */
class User {
    var name: String? = null
    var email: String? = null
    var mobile: String? = null
    /**
     * An Int, so no fractions. Null when absent, which is not the same as zero.
     */
    var credit: Int? = null
    var notification_topic: String? = null
    var verifications: Verifications? = null
    var bank_name: String? = null
    var bank_account_owner: String? = null
    var bank_account: String? = null
    var bank_shaba: String? = null
    var bank_card: String? = null
}
