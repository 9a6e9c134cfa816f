package welrevio.ir.welrevio

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.appizona.yehiahd.fastsave.FastSave
import welrevio.ir.welrevio.activities.IntroActivity

/** J01: a stored session with remember-me runs the startup chain to the dashboard; one the server no longer knows returns to the intro. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = startServer()

    @After fun stop() = server.stop()

    @Test
    fun storedSessionOpensDashboard() {
        val main = openDashboard(server)
        assertTrue(visibleTexts(main).contains("ناقص است"))
    }

    @Test
    fun unknownSessionReturnsToIntro() {
        storedSession(server)
        FastSave.getInstance().saveString("token", "no-such-session")
        launch(launcherIntent())
        assertTrue(followNext() is IntroActivity)
        assertFalse(FastSave.getInstance().isKeyExists("token"))
    }
}
