// A small stand-in for PhoneInformation of the hivatec tools library, written from the app's call sites.
package hivatec.ir.hivatectools.helper

import android.os.Build

/**
 * Facts about the device.
 */
object PhoneInformation {

    /** The Android release, for example "14". */
    @JvmStatic
    fun getAndroidVersion(): String = Build.VERSION.RELEASE
}
