package welrevio.ir.welrevio.model

/**
 * Identity details gathered across the verification screens, passed between them as JSON.
 * face_image and id_card_front hold file URIs of the picked images.
 */
class VerificationSave {
    var name: String? = null
    var national_code: String? = null
    var phone: String? = null
    /**
     * Stored as URI strings so they survive the JSON hand-off between screens.
     */
    var face_image: String? = null
    var id_card_front: String? = null
}
