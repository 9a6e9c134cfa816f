package welrevio.ir.welrevio

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** The start command (README): starts the server replacement (stubs/stubserver) and points the app at it
 *  through the `welrevio.base_url` setting, launches the app from its launcher Intent under Robolectric,
 *  follows each activity the app starts, and prints the screen it ends on as that screen's visible texts. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Set this before launching, so the app picks up the stub's address from its first
        // request.
        System.setProperty("welrevio.base_url", ApiServer.start().baseUrl())
        var screen: Activity = launch(launcherIntent())
        while (true) {
            // followNext throws IllegalStateException when no new activity starts within 5 s. That
            // ends the loop and leaves the last screen reached in `screen`.
            screen = try { followNext(5_000) } catch (e: IllegalStateException) { break }
        }
        // Run any work still posted, so the printed texts are the settled screen.
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${screen.javaClass.simpleName} ==")
        visibleTexts(screen).forEach { println(it) }
    }
}
