// A small stand-in for FormatHelper of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

/**
 * Numbers written with Persian digits (12 gives "۱۲").
 */
object FormatHelper {

    @JvmStatic
    fun toPersianNumberInt(number: Int): String = toPersianDigits(number.toString())

    @JvmStatic
    fun toPersianNumberLong(number: Long): String = toPersianDigits(number.toString())

    private fun toPersianDigits(text: String): String =
        text.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
}
