/*
 * Runs the startup checks and loads session data before opening the main screen. checkInternet
 * reads the app version, checks connectivity, subscribes to the "global" messaging topic and makes
 * sure a registration id is stored. It then uses the stored token and remember-me flag to choose
 * the intro screen, the login screen or a chain of requests. That chain runs init, profile,
 * departments and cards; each step starts only from the previous step's success callback and fills
 * a field of SharedObjects. Any failure hides the progress indicator and shows the retry button,
 * which runs checkInternet again; gotoMain passes notification extras on to MainActivity.
 */
package welrevio.ir.welrevio.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import com.appizona.yehiahd.fastsave.FastSave
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import hivatec.ir.hivatectools.helper.G
import hivatec.ir.hivatectools.helper.PhoneInformation

import kotlinx.android.synthetic.main.activity_splash.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.registration.LoginActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.InternetHelper
import welrevio.ir.welrevio.helper.LogHelper
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Payload
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.BankAccountsResponse
import welrevio.ir.welrevio.webservice.DepartmentsResponse
import welrevio.ir.welrevio.webservice.InitResponse
import welrevio.ir.welrevio.webservice.ProfileResponse

/**
 * Only setContentViewActivity, setViewListeners and setActivityContent do work here; the other
 * overrides of NewParent are left empty.
 */
class SplashActivity : NewParent() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_splash)

    }


    override fun prepareToolbar() {


    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {
        // The button is disabled and put in its loading state while checkInternet starts over. It
        // is re-enabled after 1500 ms whether or not the requests that checkInternet started have
        // answered.
        retry_btn.setOnClickListener(View.OnClickListener {
            retry_btn.isClickable = false
            retry_btn.startLoadingState()
            checkInternet()
            Handler().postDelayed(Runnable {
                retry_btn.isClickable = true
                retry_btn.stopLoadingState()
            }, 1500)
        })


    }


    /**
     * Starting the checks here means the startup work runs without user input; the retry button
     * only repeats it.
     */
    override fun setActivityContent() {
        checkInternet()

    }

    override fun getIntentData() {

    }


    /**
     * Every request in the chain sends SharedObjects.appVersion, so the version name from the
     * package manager is stored before any request is made.
     */
    fun checkInternet() {
        val pInfo = this.packageManager.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES)
        Log.i("app_version", pInfo.versionName)
        SharedObjects.appVersion = pInfo.versionName
        progress.visibility = View.VISIBLE
        // Both checks must pass: isConnected comes first, then hasInternet. Either failure leads
        // to the same error text and retry button below.
        if (InternetHelper.isConnected()) {
            if (InternetHelper.hasInternet()) {


                // The global topic subscription is requested on every run that reaches this point.
                // Its result is only logged and does not affect the rest of the flow.
                FirebaseMessaging.getInstance().subscribeToTopic("global")
                        .addOnCompleteListener { task ->
                            var msg = getString(R.string.msg_subscribed)
                            if (!task.isSuccessful) {
                                msg = getString(R.string.msg_subscribe_failed)
                            }
                            LogHelper.d(msg)
                        }

                    // If the key exists
                    if(FastSave.getInstance().isKeyExists("regId")) {
                        // A registration token is fetched when "regId" is missing or holds null.
                        // When it already holds a value, nothing is fetched. The fetch is
                        // asynchronous, so the steps below do not wait for it.
                        if(FastSave.getInstance().getString("regId") == null){
                            FirebaseInstanceId.getInstance().instanceId
                                    .addOnSuccessListener(this) { instanceIdResult ->
                                        val newToken = instanceIdResult.token
                                        Log.e("newToken", newToken)
                                        storeRegIdInPref(newToken)
                                    }
                        }
                    }
                    // If the key does not exists
                    else {
                        FirebaseInstanceId.getInstance().instanceId
                                .addOnSuccessListener(this) { instanceIdResult ->
                                    val newToken = instanceIdResult.token
                                    Log.e("newToken", newToken)
                                    storeRegIdInPref(newToken)
                                }
                    }


                // Routing: with no token the user goes to IntroActivity. With a token but no
                // "rememberMe" key, or with SharedObjects.rememberMe false, the user goes to
                // LoginActivity. Only a token together with remember-me starts the init request.
                if (sPHelper.isKeyExists("token")) {
                    if (FastSave.getInstance().isKeyExists("rememberMe")){
                        if (SharedObjects.rememberMe) {
                            ApiHelper.myApiInterface.getInit(
                                    SharedObjects.accept,
                                    SharedObjects.appVersion,
                                    SharedObjects.token
                            ).enqueue(object : Callback<InitResponse?> {
                                override fun onResponse(
                                        call: Call<InitResponse?>,
                                        response: Response<InitResponse?>
                                ) {
                                    if (response.body() != null) {
                                        // An error code of 0 counts as success. The init reply is
                                        // kept in SharedObjects before the profile request, which
                                        // is the next link of the chain.
                                        if (response.body()?.error == 0) {
                                            SharedObjects.init = response.body()!!
                                            gotoGetProfile()
                                        } else {
                                            progress.visibility = View.INVISIBLE
                                            retry_btn.visibility = View.VISIBLE
                                            Toast.makeText(
                                                    context,
                                                    response.body()?.messages,
                                                    Toast.LENGTH_SHORT
                                            ).show()
                                        }


                                    } else {
                                        progress.visibility = View.INVISIBLE
                                        retry_btn.visibility = View.VISIBLE
                                        // A null body means a non-2xx reply; the error body is
                                        // parsed as JSON and must carry "messages",
                                        // "long_message_display" and "error_id". A body that is
                                        // not such JSON, such as a proxy's error page, shows the
                                        // reply's status text instead.
                                        try {
                                            val jObjError = JSONObject(response.errorBody()?.string())
                                            val error = jObjError.getString("messages")
                                            // "messages" is either plain text or a nested JSON
                                            // object; the code tells them apart by looking for a
                                            // brace in its string form. For a nested object the
                                            // values are joined with newlines, e.g.
                                            // {"a":"x","b":"y"} gives "x\ny". The toast duration
                                            // is parsed from "long_message_display" as an integer;
                                            // Toast uses 0 for short and 1 for long.
                                            if (error.contains("{")) {
                                                val messages =
                                                        jObjError.getJSONObject("messages")
                                                var text = ""
                                                val keys = messages.keys()
                                                while (keys.hasNext()) {
                                                    val key = keys.next()
                                                    text += messages.getString(key) + if (keys.hasNext()) "\n" else ""
                                                }
                                                Toast.makeText(
                                                        G.context, text, Integer.parseInt(
                                                        messages.getString(
                                                                "long_message_display"
                                                        )
                                                )
                                                ).show()
                                            } else {
                                                Toast.makeText(
                                                        G.context, jObjError.getString("messages"),
                                                        Integer.parseInt(jObjError.getString("long_message_display"))
                                                ).show()
                                            }
                                            //this is for handle request when token is invalid or not register
                                            if (jObjError.getString("error_id") == "user_invalid_session_error") {
                                                // An invalid session removes the stored token, so
                                                // the next start takes the no-token branch and opens
                                                // IntroActivity. This activity is also finished
                                                // right away.
                                                FastSave.getInstance().deleteValue("token");
                                                val intent = Intent(context, IntroActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }
                                        } catch (e: JSONException) {
                                            Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show()
                                        }

                                    }
                                }
                                // onFailure covers failures with no usable reply, such as network
                                // errors. Only the throwable's message is shown, and retry becomes
                                // possible.
                                override fun onFailure(call: Call<InitResponse?>, t: Throwable) {
                                    progress.visibility = View.INVISIBLE
                                    retry_btn.visibility = View.VISIBLE
                                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                                }
                            })


                        }else{
                            // Remember-me is off, so the stored token is not used and the user
                            // must log in again.
                            startActivity(Intent(context, LoginActivity::class.java))
                            finish()
                        }
                    }else{
                        startActivity(Intent(context, LoginActivity::class.java))
                        finish()
                    }




                } else {
                    // Without a token no request is made; the intro screen opens and this activity
                    // finishes.
                    startActivity(Intent(this@SplashActivity, IntroActivity::class.java))
                    finish()
                }


                // These lines run at once, before any enqueued callback can run on the main
                // thread. So the loading state is set first, and a later failure callback can
                // still show the retry button over it. They also run on the branches that have
                // already started another activity.
                errorString.visibility = View.INVISIBLE
                retry_btn.visibility = View.INVISIBLE
                progress.visibility = View.VISIBLE


            } else {
                // The same error text and retry button are shown when there is no connection and
                // when the connection has no internet access.
                errorString.text = "دستگاه شما به اینترنت متصل نمی باشد"
                errorString.visibility = View.VISIBLE
                retry_btn.visibility = View.VISIBLE
                progress.visibility = View.INVISIBLE

            }
        } else {
            errorString.text = "دستگاه شما به اینترنت متصل نمی باشد"
            errorString.visibility = View.VISIBLE
            retry_btn.visibility = View.VISIBLE
            progress.visibility = View.INVISIBLE

        }
    }


    /**
     * This is the second step of the chain and is called only after init succeeds. It stores the
     * user, keeps the notification topic subscription current and then requests departments.
     */
    private fun gotoGetProfile() {
        ApiHelper.myApiInterface.getProfile(
                SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token
        ).enqueue(object : Callback<ProfileResponse?> {
            override fun onResponse(
                    call: Call<ProfileResponse?>,
                    response: Response<ProfileResponse?>
            ) {
                if (response.body() != null) {
                    if (response.body()?.error == 0) {

                        // Every successful profile reply must include a user, because the non-null
                        // assertion throws if it is missing.
                        SharedObjects.user = response.body()?.user!!
                        // With no "userTopic" key stored, this counts as a first run. The user's
                        // topic, if the reply has one, is recorded in SharedObjects and subscribed
                        // to.
                        if (!FastSave.getInstance().isKeyExists("userTopic")) {

                            response.body()?.user?.notification_topic?.let {

                                SharedObjects.userTopic = it
                                FirebaseMessaging.getInstance().subscribeToTopic(it)
                                        .addOnCompleteListener { task ->
                                            var msg = getString(R.string.msg_subscribed)
                                            if (!task.isSuccessful) {
                                                msg = getString(R.string.msg_subscribe_failed)
                                            }
                                            LogHelper.d(msg)
                                        }
                            }
                        } else {
                            // A reply without a topic keeps the stored one, as on the first run.
                            if (response.body()?.user?.notification_topic != null &&
                                    SharedObjects.userTopic != response.body()?.user?.notification_topic) {
                                // When the server sends a different topic, the old topic is
                                // unsubscribed before the new one is recorded and subscribed. For
                                // example, stored "t1" and reply "t2" end with only "t2"
                                // subscribed. Both calls are asynchronous and their outcomes are
                                // only logged.
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(
                                        SharedObjects.userTopic
                                ).addOnCompleteListener { task ->
                                    var msg = getString(R.string.msg_subscribed)
                                    if (!task.isSuccessful) {
                                        msg = getString(R.string.msg_subscribe_failed)
                                    }
                                    LogHelper.d(msg)
                                }

                                SharedObjects.userTopic =
                                        response.body()?.user?.notification_topic!!
                                FirebaseMessaging.getInstance()
                                        .subscribeToTopic(response.body()?.user?.notification_topic!!)
                                        .addOnCompleteListener { task ->
                                            var msg = getString(R.string.msg_subscribed)
                                            if (!task.isSuccessful) {
                                                msg = getString(R.string.msg_subscribe_failed)
                                            }
                                            LogHelper.d(msg)
                                        }
                            }
                        }


                        // Departments are requested without waiting for the subscription tasks
                        // above to finish.
                        getDepartments()

                    } else {
                        // A server error here shows the message and the retry button, which
                        // starts the chain again from init.
                        progress.visibility = View.INVISIBLE
                        retry_btn.visibility = View.VISIBLE
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                                .show()
                    }
                } else {
                    // On this and the later steps, an error body is handed to ErrorHandler and the
                    // retry button is shown again.
                    progress.visibility = View.INVISIBLE
                    retry_btn.visibility = View.VISIBLE
                    ErrorHandler.handle(response.errorBody())


                }
            }

            override fun onFailure(call: Call<ProfileResponse?>, t: Throwable) {
                progress.visibility = View.INVISIBLE
                retry_btn.visibility = View.VISIBLE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()

            }
        })
    }

    /**
     * This is the third step of the chain and is reached only from a successful profile reply.
     * Success stores the departments and moves on to cards.
     */
    fun getDepartments() {
        ApiHelper.myApiInterface.getDepartments(
                SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token
        ).enqueue(object : Callback<DepartmentsResponse?> {
            override fun onResponse(
                    call: Call<DepartmentsResponse?>?,
                    response: Response<DepartmentsResponse?>
            ) {
                if (response.body() != null) {
                    if (response.body()?.error == 0) {
                        // The departments list replaces whatever SharedObjects held before, so a
                        // retried chain overwrites the data from the earlier attempt.
                        SharedObjects.departments = response.body()!!.departments



                        // Cards are requested only after departments have been stored, so the main
                        // screen finds both ready.
                        getCards()
                    } else {

                        progress.visibility = View.INVISIBLE
                        retry_btn.visibility = View.VISIBLE
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                                .show()
                    }
                } else {
                    progress.visibility = View.INVISIBLE
                    retry_btn.visibility = View.VISIBLE
                    ErrorHandler.handle(response.errorBody())
                }
            }

            // The retry button is shown again, so the chain can be restarted from init.
            override fun onFailure(call: Call<DepartmentsResponse?>?, t: Throwable) {
                progress.visibility = View.INVISIBLE
                retry_btn.visibility = View.VISIBLE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()

            }
        })
    }

    /**
     * This is the last request of the chain. Only its success leads to gotoMain, so MainActivity
     * opens only after init, profile, departments and cards have all succeeded.
     */
    private fun getCards() {
        ApiHelper.myApiInterface.allCards(
                SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token
        ).enqueue(object : Callback<BankAccountsResponse?> {
            override fun onResponse(
                    call: Call<BankAccountsResponse?>?,
                    response: Response<BankAccountsResponse?>
            ) {
                if (response.body() != null) {
                    if (response.body()?.error == 0) {
                        // The cards are stored before gotoMain, so MainActivity can read them from
                        // SharedObjects when it starts.
                        SharedObjects.cards = response.body()!!.cards
                        gotoMain()


                    } else {
                        progress.visibility = View.INVISIBLE
                        retry_btn.visibility = View.VISIBLE
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                                .show()
                    }
                } else {
                    progress.visibility = View.INVISIBLE
                    retry_btn.visibility = View.VISIBLE
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<BankAccountsResponse?>?, t: Throwable) {
                progress.visibility = View.INVISIBLE
                retry_btn.visibility = View.VISIBLE
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()

            }
        })
    }

    private fun gotoMain() {
        // The Android version is logged before leaving, and only for diagnostics.
        LogHelper.i(PhoneInformation.getAndroidVersion())


        val intent = Intent(context, MainActivity::class.java)
        // Notification extras are forwarded only when the launching intent has an "entity" extra.
        // entity_id and notification_id are copied as they are, even when null. The three values
        // are packed into a Payload and sent as a JSON string under "PAYLOAD", together with the
        // raw message and title.
        if (getIntent().getStringExtra("entity") != null) {
            val payload = Payload()
            payload.entity = getIntent().getStringExtra("entity")
            payload.entity_id = getIntent().getStringExtra("entity_id")
            payload.notification_id = getIntent().getStringExtra("notification_id")
            intent.putExtra("PAYLOAD", Gson().toJson(payload))
            intent.putExtra("message", getIntent().getStringExtra("message"))
            intent.putExtra("title", getIntent().getStringExtra("title"))

        }

        startActivity(intent)
        finish()
        // The progress indicator is hidden after finish, because the activity's views stay in
        // place until the activity is destroyed.
        progress.visibility = View.INVISIBLE
    }
    /**
     * The token is saved under "regId", which is the key that checkInternet checks when deciding
     * whether to fetch a token again.
     */
    private fun storeRegIdInPref(token: String) {
        FastSave.getInstance().saveString("regId", token)
    }

}
