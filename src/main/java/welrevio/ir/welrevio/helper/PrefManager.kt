package welrevio.ir.welrevio.helper

import android.content.Context

/**
 * Remembers whether the intro pages have already been shown.
 */
class PrefManager(context: Context) {
    private val pref = context.getSharedPreferences("welrevio_intro", Context.MODE_PRIVATE)

    /**
     * Defaults to true, so a fresh install or cleared app data shows the intro pages again.
     */
    var isFirstTimeLaunch: Boolean
        get() = pref.getBoolean("IsFirstTimeLaunch", true)
        set(value) {
            pref.edit().putBoolean("IsFirstTimeLaunch", value).apply()
        }
}
