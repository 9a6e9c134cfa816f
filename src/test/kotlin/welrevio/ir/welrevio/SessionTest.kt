package welrevio.ir.welrevio

import android.view.View
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.appizona.yehiahd.fastsave.FastSave
import welrevio.ir.welrevio.activities.IntroActivity
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.webservice.ApiEndpointInterface
import welrevio.ir.welrevio.webservice.ApiHelper

/** J01: a stored session with remember-me runs the startup chain to the dashboard; one the server no longer knows returns to the intro. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own fresh server and its
     * own Retrofit pointed at it.
     */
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
        // Overwrite the token with one the server never issued, so the startup check has to reject
        // it and clear the stored key.
        FastSave.getInstance().saveString("token", "no-such-session")
        launch(launcherIntent())
        assertTrue(followNext() is IntroActivity)
        assertFalse(FastSave.getInstance().isKeyExists("token"))
    }

    /** J01 rule: a startup step that the network drops, or an init reply that is not the server's JSON (a proxy's
     *  error page), brings back the retry button, and retry then completes the startup. */
    @Test
    fun failedStartupStepOffersRetry() {
        storedSession(server)
        val api = ApiHelper.myApiInterface
        // Removing "api/v1/" from the base URL sends every call outside the API, so the replies
        // are not the JSON the app parses. This plays a proxy's error page.
        val proxyPage = ApiHelper.retrofit.newBuilder().baseUrl(server.baseUrl().removeSuffix("api/v1/")).build()
            .create(ApiEndpointInterface::class.java)
        for (broken in listOf(proxyPage, failingApi("profile"), failingApi("departments"), failingApi("banks-accounts"))) {
            ApiHelper.myApiInterface = broken
            val splash = launch(launcherIntent())
            awaitOnMain { splash.findViewById<View>(R.id.retry_btn).isShown }
            // Put the working API back before retry, so the retry can finish; the next loop turn
            // breaks it again.
            ApiHelper.myApiInterface = api
            splash.findViewById<View>(R.id.retry_btn).performClick()
            assertTrue(followNext() is MainActivity)
        }
    }
}
