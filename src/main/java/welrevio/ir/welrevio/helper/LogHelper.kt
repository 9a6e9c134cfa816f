package welrevio.ir.welrevio.helper

import android.util.Log

/**
 * Logcat wrapper with one tag for the whole app.
 */
object LogHelper {
    /**
     * All app logs can be filtered in logcat by this one tag.
     */
    private const val TAG = "welrevio"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }
}
