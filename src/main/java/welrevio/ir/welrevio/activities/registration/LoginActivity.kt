package welrevio.ir.welrevio.activities.registration

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.appizona.yehiahd.fastsave.FastSave
import com.google.firebase.messaging.FirebaseMessaging

import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper

/**
 * Password login for a known mobile. With a stored session token (SplashActivity sends the user
 * here when rememberMe is off) it unlocks that session, otherwise it logs in with the code that
 * VerifyActivity checked. Then, as in RegistrationActivity, it loads init data, profile,
 * departments and cards in that order before opening MainActivity.
 */
class LoginActivity : NewParent() {

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_login)
    }

    override fun getIntentData() {

    }

    override fun instantiateViews() {
        // Coming from SplashActivity the mobile may be unknown, so the field stays editable.
        findViewById<EditText>(R.id.mobile).setText(SharedObjects.mobile)
    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {
        findViewById<HivaButton>(R.id.loginBtn).setOnClickListener { login() }
        findViewById<TextView>(R.id.forgotPassword).setOnClickListener { requestRecoveryCode() }
    }

    override fun setActivityContent() {

    }

    override fun refreshContent() {

    }

    private fun login() {
        findViewById<HivaButton>(R.id.loginBtn).startLoadingState()
        // Stored before the request. The recovery screen and later calls read SharedObjects.mobile
        // rather than the field.
        SharedObjects.mobile = findViewById<EditText>(R.id.mobile).text.toString()
        val password = findViewById<EditText>(R.id.password).text.toString()
        // The stored "token" key decides the endpoint: unlock sends the session token, and login
        // sends the miniToken from the code check.
        val call = if (FastSave.getInstance().isKeyExists("token"))
            ApiHelper.myApiInterface.unlock(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.mobile, password, SharedObjects.token)
        else
            ApiHelper.myApiInterface.login(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.mobile, password, SharedObjects.miniToken)
        send(call, { it.error }, { it.messages }) { login ->
            // The token must be stored before the chain, since every step reads it.
            SharedObjects.user = login.user!!
            SharedObjects.token = login.token!!
            // Kept only after a successful login, so a failed attempt never changes the saved
            // choice.
            SharedObjects.rememberMe = findViewById<CheckBox>(R.id.rememberMe).isChecked
            getInitData()
        }
    }

    /**
     * Sends a recovery code by SMS to the typed mobile, then opens PasswordRecoveryActivity, which
     * reads SharedObjects.mobile.
     */
    private fun requestRecoveryCode() {
        SharedObjects.mobile = findViewById<EditText>(R.id.mobile).text.toString()
        send(
            ApiHelper.myApiInterface.requestToken(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.mobile, "sms"),
            { it.error }, { it.messages }
        ) { reply ->
            Toast.makeText(context, reply.messages, Toast.LENGTH_SHORT).show()
            startActivity(Intent(context, PasswordRecoveryActivity::class.java))
            // Finishing here removes the login screen from the back stack.
            finish()
        }
    }

    /**
     * The startup chain: init, profile (with the push topic), departments, cards, then
     * MainActivity. Each step starts only from the previous one's success.
     */
    private fun getInitData() {
        val api = ApiHelper.myApiInterface
        // Every step reads SharedObjects.token, and one rejected or failed step ends the chain
        // through send, which stops the button.
        send(api.getInit(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token), { it.error }, { it.messages }) { init ->
            SharedObjects.init = init
            send(api.getProfile(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token), { it.error }, { it.messages }) { profile ->
                SharedObjects.user = profile.user!!
                // The subscription does not wait for the push service, so the chain goes on
                // regardless of its outcome.
                subscribeUserTopic(profile.user!!.notification_topic)
                send(api.getDepartments(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token), { it.error }, { it.messages }) { departments ->
                    SharedObjects.departments = departments.departments
                    send(api.allCards(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token), { it.error }, { it.messages }) { cards ->
                        SharedObjects.cards = cards.cards
                        // The loading state ends only here on success. Each error path in send
                        // ends it too.
                        findViewById<HivaButton>(R.id.loginBtn).stopLoadingState()
                        startActivity(Intent(context, MainActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Keeps the push subscription in step with the user's topic, as RegistrationActivity does: the
     * old topic is dropped only when a different one arrives.
     */
    private fun subscribeUserTopic(topic: String?) {
        // A null topic leaves any current subscription untouched.
        if (topic == null) return
        val subscribed = FastSave.getInstance().isKeyExists("userTopic")
        if (subscribed && SharedObjects.userTopic == topic) return
        // The old topic is read before the next line overwrites it. Reversing the order would
        // unsubscribe the new topic.
        if (subscribed) FirebaseMessaging.getInstance().unsubscribeFromTopic(SharedObjects.userTopic)
        SharedObjects.userTopic = topic
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    }

    /**
     * Sends one request. Only error == 0 goes on to [ok]; any other reply shows the server's
     * messages (non-2xx through ErrorHandler), a failure shows its message, and both stop the
     * login button's loading state.
     */
    private fun <T> send(call: Call<T>, error: (T) -> Int?, messages: (T) -> String?, ok: (T) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // A null body (a non-2xx reply) and a nonzero error both fall through to the
                // message handling below.
                if (body != null && error(body) == 0) {
                    ok(body)
                    return
                }
                findViewById<HivaButton>(R.id.loginBtn).stopLoadingState()
                if (body != null)
                    Toast.makeText(context, messages(body), Toast.LENGTH_SHORT).show()
                else
                    ErrorHandler.handle(response.errorBody())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                findViewById<HivaButton>(R.id.loginBtn).stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
