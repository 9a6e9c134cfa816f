// A small stand-in for StringHelper of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

import java.util.Locale

/**
 * Number and phone text checks.
 */
object StringHelper {

    /** Groups the digits of a whole number by thousands ("-1234567" gives "-1,234,567"); other text, such as "null", is returned as it is. */
    @JvmStatic
    fun get3Digits(number: String): String =
        if (number.matches(Regex("-?\\d+"))) String.format(Locale.US, "%,d", number.toBigInteger()) else number

    /** An Iranian mobile number: 09 and nine more digits. */
    @JvmStatic
    fun validateMobile(mobile: String): Boolean = mobile.matches(Regex("09\\d{9}"))
}
