// A small stand-in for G of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

import android.content.Context

/**
 * The application Context for code that gets none; the app's Application class sets it first.
 */
object G {

    @JvmStatic
    lateinit var context: Context
}
