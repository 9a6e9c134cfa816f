/*
 * Robolectric tests that walk the real sign-up, sign-in, recovery and logout screens against a
 * server from startServer, reading SMS codes back through server.lastCode. toVerify and
 * toRegistration chain the launcher, intro, phone and code screens. followNext yields each
 * activity in the order it was started, and nextToast waits for the toast that a network reply
 * leads to. Token and rememberMe live in FastSave between launches within one test, and the tests
 * rely on this to check which screen the next start opens.
 */
package welrevio.ir.welrevio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.appizona.yehiahd.fastsave.FastSave
import welrevio.ir.welrevio.activities.IntroActivity
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.registration.GetPhoneActivity
import welrevio.ir.welrevio.activities.registration.LoginActivity
import welrevio.ir.welrevio.activities.registration.PasswordRecoveryActivity
import welrevio.ir.welrevio.activities.registration.RegistrationActivity
import welrevio.ir.welrevio.activities.registration.VerifyActivity
import welrevio.ir.welrevio.dialog.DialogEmailFragment
import welrevio.ir.welrevio.dialog.DialogLogoutFragment
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import java.time.Duration

/** J03 registration, J04 login, J05 password recovery and J24 logout through the app's screens, and their error paths. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, and the
     * After hook stops it.
     */
    private val server = startServer()

    @After fun stop() = server.stop()

    @Test
    fun registrationOpensDashboardWithNewAccount() {
        val reg = toRegistration("09121110001")
        fill(reg, "Sara Ahmadi", "sara@example.com", "secret123", "secret123")
        reg.findViewById<View>(R.id.dashboardBtn).performClick()
        val main = followNext() as MainActivity
        // The dashboard of a freshly registered account shows the incomplete-profile text.
        assertTrue(visibleTexts(main).contains("ناقص است"))
        // The email dialog is prefilled with the address given at registration, which shows that
        // the profile came back from the server.
        val email = dialog<DialogEmailFragment>(main, R.id.i_profile, R.id.mailIcon).requireView().findViewById<EditText>(R.id.email)
        assertEquals("sara@example.com", email.text.toString())
    }

    @Test
    fun knownNumberLogsInWithPasswordAndIsRemembered() {
        val mobile = "09121110002"
        // The account is created through the API only, so the number is known while the device
        // holds no session; a correct code then leads to login instead of registration.
        account(mobile, "secret123")
        val verify = toVerify(mobile)
        typeCode(verify, server.lastCode(mobile))
        val login = followNext() as LoginActivity
        assertEquals(mobile, login.findViewById<EditText>(R.id.mobile).text.toString())
        login.findViewById<EditText>(R.id.password).setText("wrong-pass")
        // A wrong password gives the error toast, and the test stays on the same login screen for
        // the retry.
        assertEquals("شماره موبایل یا رمز عبور اشتباه است", nextToast { login.findViewById<View>(R.id.loginBtn).performClick() })
        login.findViewById<EditText>(R.id.password).setText("secret123")
        // The click checks the box, so the session is remembered; the relaunch below then goes
        // straight to the dashboard.
        login.findViewById<CheckBox>(R.id.rememberMe).performClick()
        login.findViewById<View>(R.id.loginBtn).performClick()
        assertTrue(followNext() is MainActivity)
        launch(launcherIntent())
        assertTrue(followNext() is MainActivity)
    }

    @Test
    fun forgottenPasswordIsResetWithCodeAndThenLogsIn() {
        val mobile = "09121110003"
        // The token is stored but rememberMe is turned off, so the launcher still asks for a
        // login.
        storedSession(server, mobile, "oldpass1")
        SharedObjects.rememberMe = false
        launch(launcherIntent())
        val login = followNext() as LoginActivity
        login.findViewById<EditText>(R.id.mobile).setText(mobile)
        login.findViewById<View>(R.id.forgotPassword).performClick()
        val recovery = followNext() as PasswordRecoveryActivity
        // The forgotPassword click made the server send a fresh code, and lastCode returns that
        // code.
        recovery.findViewById<EditText>(R.id.miniToken).setText(server.lastCode(mobile))
        recovery.findViewById<EditText>(R.id.password).setText("newpass1")
        recovery.findViewById<View>(R.id.recoverPassword).performClick()
        assertTrue(followNext() is MainActivity)

        // rememberMe is still off, so this relaunch shows login again and the new password is
        // tested through the normal login path.
        launch(launcherIntent())
        val again = followNext() as LoginActivity
        again.findViewById<EditText>(R.id.mobile).setText(mobile)
        again.findViewById<EditText>(R.id.password).setText("newpass1")
        again.findViewById<View>(R.id.loginBtn).performClick()
        assertTrue(followNext() is MainActivity)
    }

    @Test
    fun logoutReturnsToIntroAndNextStartAsksForPhone() {
        val main = openDashboard(server, "09121110004")
        dialog<DialogLogoutFragment>(main, R.id.i_profile, R.id.logoutBtn).requireView().findViewById<View>(R.id.yes).performClick()
        val intro = followNext() as IntroActivity
        assertTrue(main.isFinishing)
        // The key is removed, not only emptied; the token getter gives an empty string in both
        // cases, so only isKeyExists can tell them apart.
        assertFalse(FastSave.getInstance().isKeyExists("token"))
        intro.findViewById<View>(R.id.btn_dashboard).performClick()
        assertTrue(followNext() is GetPhoneActivity)

        // After logout the intro is started again and moves on to the phone screen with no click.
        launch(launcherIntent())
        assertTrue(followNext() is IntroActivity)
        assertTrue(followNext() is GetPhoneActivity)
    }

    @Test
    fun verifyShowsServerMessageForWrongOrOtherNumbersCode() {
        val mobile = "09121110005"
        val verify = toVerify(mobile)
        val own = server.lastCode(mobile)
        var other: String
        // Codes are requested for a second number until one differs from this number's own code,
        // so the borrowed code can never be right by chance.
        do {
            ApiHelper.myApiInterface.requestToken(SharedObjects.accept, "1.0", "09121110006", "sms").execute()
            other = server.lastCode("09121110006")
        } while (other == own)
        // The second wrong code is own + 1 wrapped to four digits: own "0420" gives "0421", and
        // own "9999" gives 10000 % 10000 = 0, so "0000". It always differs from own.
        for (code in listOf(other, "%04d".format((own.toInt() + 1) % 10000)))
            assertEquals("کد تایید وارد شده صحیح نیست", nextToast { typeCode(verify, code) })
        // Neither failure starts another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun registrationRejectsMismatchedPasswordsAndShowsServerFieldErrors() {
        val mobile = "09121110007"
        val reg = toRegistration(mobile)
        fill(reg, "Ali Rezaei", "ali@example.com", "secret123", "secret124")
        assertEquals("رمز های عبور وارد شده با یگدیگر منطبق نیست", nextToast { reg.findViewById<View>(R.id.dashboardBtn).performClick() })
        // Login with the first password still fails, which shows that the mismatch stopped
        // registration before any account was created.
        assertFalse(ApiHelper.myApiInterface.login(SharedObjects.accept, "1.0", mobile, "secret123", "").execute().isSuccessful)

        // The second attempt has a malformed email and a five-character password; both server
        // field errors come back joined by a newline in one long toast.
        fill(reg, "Ali Rezaei", "ali-at-example", "12345", "12345")
        val button = reg.findViewById<TextView>(R.id.dashboardBtn)
        val label = button.text.toString()
        assertEquals("ایمیل معتبر نیست\nرمز عبور باید حداقل ۶ کاراکتر باشد",
            nextToast { button.performClick() })
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(label, button.text.toString()) // no longer busy: the user can correct and send again
    }

    /** J03 rule: sending the code again clears the boxes and the next digit goes into the first one. */
    @Test
    fun sendAgainClearsTheCodeAndStartsAtTheFirstBox() {
        val mobile = "09121110008"
        val verify = toVerify(mobile)
        val boxes = listOf(R.id.first, R.id.second, R.id.third, R.id.fourth).map { verify.findViewById<EditText>(it) }
        boxes.take(3).forEach { it.setText("1") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // "send again" opens when the countdown ends
        verify.findViewById<View>(R.id.sendAgain).performClick()
        // Two log lines are expected, one from toVerify and one from sendAgain.
        awaitOnMain { server.log().count { it.contains("sms code for $mobile") } == 2 }
        assertTrue(boxes.all { it.text.isEmpty() })
        assertTrue(boxes[0].isFocused)
    }

    /** An account on the server for [mobile], registered through the API (no session kept on the device). */
    private fun account(mobile: String, password: String) {
        val api = ApiHelper.myApiInterface
        // A code is requested first because register takes it as its first field after the
        // version.
        api.requestToken(SharedObjects.accept, "1.0", mobile, "sms").execute()
        api.register(SharedObjects.accept, "1.0", server.lastCode(mobile), mobile, "Known User", "k$mobile@example.com", password).execute()
    }

    /** Launcher → intro → phone screen, [mobile] typed and sent → the code screen. */
    private fun toVerify(mobile: String): VerifyActivity {
        launch(launcherIntent())
        // The first activity after the launcher is the intro, whose button opens the phone screen.
        followNext().findViewById<View>(R.id.btn_dashboard).performClick()
        val phone = followNext() as GetPhoneActivity
        phone.findViewById<EditText>(R.id.phone).setText(mobile)
        phone.findViewById<View>(R.id.okBtn).performClick()
        return followNext() as VerifyActivity
    }

    private fun toRegistration(mobile: String): RegistrationActivity {
        // For an unknown number a correct code opens registration.
        typeCode(toVerify(mobile), server.lastCode(mobile))
        return followNext() as RegistrationActivity
    }

    private fun typeCode(verify: Activity, code: String) {
        // Each box gets one character, so code needs at least four characters; a shorter one
        // throws from substring.
        listOf(R.id.first, R.id.second, R.id.third, R.id.fourth).forEachIndexed { i, id ->
            verify.findViewById<EditText>(id).setText(code.substring(i, i + 1))
        }
        verify.findViewById<View>(R.id.okBtn).performClick()
    }

    /**
     * All four fields are overwritten, so a second call fully replaces the first call's input.
     */
    private fun fill(reg: Activity, name: String, email: String, password: String, repeat: String) {
        reg.findViewById<EditText>(R.id.nameAndFamily).setText(name)
        reg.findViewById<EditText>(R.id.email).setText(email)
        reg.findViewById<EditText>(R.id.password).setText(password)
        reg.findViewById<EditText>(R.id.passwordRepeat).setText(repeat)
    }

    /** Opens the [tab] of the dashboard, clicks [button] there and returns the dialog it shows. */
    private inline fun <reified T> dialog(main: MainActivity, tab: Int, button: Int): T {
        main.findViewById<View>(tab).performClick()
        // The tab's content may appear after the click returns, so the test waits for the button
        // before clicking it.
        awaitOnMain { main.findViewById<View>(button) != null }
        main.findViewById<View>(button).performClick()
        awaitOnMain { main.supportFragmentManager.fragments.any { it is T } }
        // single fails if the click produced no dialog of type T or more than one.
        return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /** Runs [action] and returns the text of the toast it leads to (after any network reply). */
    private fun nextToast(action: () -> Unit): String {
        // Counting toasts instead of comparing text still catches a toast that repeats the
        // previous text.
        val before = ShadowToast.shownToastCount()
        action()
        awaitOnMain { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }
}
