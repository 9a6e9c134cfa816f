/*
 * Holds nullable per-field verification flags, each null until set.
 */
package welrevio.ir.welrevio.model

class Verifications {
	var postal_code: Boolean? = null
	var national_code: Boolean? = null
	var mobile: Boolean? = null
	var phone: Boolean? = null
	var email: Boolean? = null
}
