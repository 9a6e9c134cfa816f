/*
 * Drives a first launch with no stored session from the launcher Intent into the intro pager and
 * on to the phone screen. It uses the shared helpers, which wait on the main Looper for each
 * activity the app starts.
 */
package welrevio.ir.welrevio

import android.view.View
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import welrevio.ir.welrevio.activities.IntroActivity
import welrevio.ir.welrevio.activities.registration.GetPhoneActivity

/** J01/J02: with no stored session the launcher reaches the intro slides, and they lead to the phone screen. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Test
    fun launchWithoutTokenGoesThroughIntroToPhoneScreen() {
        launch(launcherIntent())
        val intro = followNext()
        assertTrue(intro is IntroActivity)
        val pager = intro.findViewById<ViewPager>(R.id.view_pager)
        // Two clicks on next must land the pager on item 2. There next must be hidden, and the
        // dashboard button carries the user on.
        intro.findViewById<View>(R.id.btn_next).performClick()
        intro.findViewById<View>(R.id.btn_next).performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.btn_next).visibility)
        intro.findViewById<View>(R.id.btn_dashboard).performClick()
        assertTrue(followNext() is GetPhoneActivity)
        // The intro must finish itself once the phone screen starts.
        assertTrue(intro.isFinishing)
    }
}
