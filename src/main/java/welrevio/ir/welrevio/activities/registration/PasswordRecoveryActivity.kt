/*
 * Resets the user's password with the code and new password typed on this screen and then, on
 * success, logs the user in through a fixed chain of requests: init data, profile, departments and
 * cards, and finally the main screen. Each request is started only from the success branch of the
 * one before and stores its result in SharedObjects, and every later call sends the token saved
 * from the reset response, so the steps cannot be reordered. A null body, a missing or non-zero
 * error, or a network failure ends the chain with a toast or ErrorHandler and leaves the user on
 * this screen. A second button asks the server to send a new code.
 */
package welrevio.ir.welrevio.activities.registration

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.appizona.yehiahd.fastsave.FastSave
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton
import kotlinx.android.synthetic.main.activity_password_recovery.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.LogHelper
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.BankAccountsResponse
import welrevio.ir.welrevio.webservice.DepartmentsResponse
import welrevio.ir.welrevio.webservice.InitResponse
import welrevio.ir.welrevio.webservice.LoginResponse
import welrevio.ir.welrevio.webservice.ProfileResponse
import welrevio.ir.welrevio.webservice.PublicResponse

/**
 * Only setViewListeners and setContentViewActivity have bodies; the other ParentActivity hooks are
 * left empty.
 */
class PasswordRecoveryActivity : ParentActivity() {

    override fun instantiateViews() {
    }

    override fun setActivityContent() {
    }


    override fun getIntentData() {
    }

    override fun prepareToolbar() {
    }

    /**
     * Both listeners read the text fields when clicked, so whatever the user has typed at that
     * moment is what gets sent.
     */
    override fun setViewListeners() {
        recoverPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The loading state set here is stopped in every callback of the reset request,
                // whether it succeeds or fails.
                recoverPassword.startLoadingState()
                // Sends the code typed in miniToken and the new password typed in password,
                // together with the mobile number already held in SharedObjects.
                ApiHelper.myApiInterface
                    .resetPass(SharedObjects.accept, SharedObjects.appVersion, miniToken.text.toString(), SharedObjects.mobile, password.text.toString())
                    .enqueue(object : Callback<LoginResponse>{
                        override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                            recoverPassword.stopLoadingState()
                            if (response.body() != null) {
                                // Only error == 0 counts as success; a missing error field is
                                // treated as failure, and the body's messages are shown.
                                if (response.body()!!.error == null || response.body()!!.error != 0){
                                    Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                                }else{
                                    // A success response must carry both user and token, because a
                                    // null in either throws here before the chain starts.
                                    SharedObjects.user = response.body()!!.user!!
                                    // Every later request in the chain sends this token, so it
                                    // must be stored before getInitData runs.
                                    SharedObjects.token = response.body()!!.token!!
                                    SharedObjects.miniToken = miniToken.text.toString()

                                    // The button is no longer loading at this point; gotoMain
                                    // stops its loading state again only if the whole chain
                                    // succeeds.
                                    getInitData()
                                }
                            } else {
                                // A null body means the HTTP call itself failed, so the error body
                                // goes to ErrorHandler instead of a toast.
                                recoverPassword.stopLoadingState()
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                            recoverPassword.stopLoadingState()
                            // Reached on network or parsing failure, where there is no server
                            // message to show, only the exception's message.
                            Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        })

        // Resending the code needs no earlier press of recoverPassword.
        resendCode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Requests a new code for the mobile number stored in SharedObjects, always
                // passing the fixed "email" argument.
                ApiHelper.myApiInterface
                    .requestToken(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.mobile, "email")
                    .enqueue(object : Callback<PublicResponse>{
                        override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                            if (response.body() != null) {
                                // Both branches show the server's messages, so to the user a
                                // success looks the same as a server-side error; only an HTTP
                                // error takes a different path.
                                if (response.body()!!.error == null || response.body()!!.error != 0){
                                    Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                                }else{
                                    Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                ErrorHandler.handle(response.errorBody())
                            }
                        }

                        override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                            Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        })
    }

    override fun refreshContent() {
    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_password_recovery)
    }


    /**
     * First step of the chain: stores the whole InitResponse and moves on to the profile only when
     * error is 0.
     */
    fun getInitData() {
        ApiHelper.myApiInterface
            .getInit(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<InitResponse> {
                override fun onResponse(call: Call<InitResponse>, response: Response<InitResponse>) {
                    if (response.body() != null) {
                        if (response.body()!!.error == null || response.body()!!.error != 0){
                            // An error here ends the chain, and nothing else needs resetting
                            // because the button's loading state was stopped when the reset
                            // response arrived.
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            SharedObjects.init = response.body()!!
                            gotoGetProfile()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<InitResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }


    /**
     * Replaces the user saved from the reset response with the profile's user, brings the Firebase
     * topic subscription in line with the profile, then continues to the departments.
     */
    private fun gotoGetProfile() {
        ApiHelper.myApiInterface
            .getProfile(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<ProfileResponse>{
                override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                    if (response.body() != null) {
                        if (response.body()!!.error == null || response.body()!!.error != 0){
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            SharedObjects.user = response.body()!!.user!!

                            // A stored "userTopic" key means a topic was subscribed before. It is
                            // replaced only when the server sends a different, non-null topic.
                            if (FastSave.getInstance().isKeyExists("userTopic")){
                                // Example: if the stored topic is "a" and the server sends "b",
                                // the client unsubscribes from "a", stores "b" and subscribes to
                                // "b"; if the server sends "a" again or null, nothing changes.
                                if (response.body()?.user?.notification_topic != null &&
                                    SharedObjects.userTopic != response.body()?.user?.notification_topic){
                                    // The old topic is read as the argument here, before the
                                    // assignment below overwrites SharedObjects.userTopic, so this
                                    // order is needed to unsubscribe from the right topic.
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic(SharedObjects.userTopic).addOnCompleteListener(object : OnCompleteListener<Void> {
                                        // This listener only logs the outcome; a failed
                                        // unsubscribe is neither retried nor allowed to stop the
                                        // chain.
                                        override fun onComplete(task: Task<Void>) {
                                            var msg = getString(R.string.msg_subscribed)
                                            if (!task.isSuccessful) {
                                                msg = getString(R.string.msg_subscribe_failed)
                                            }
                                            LogHelper.d(msg)
                                        }
                                    })
                                    // The new topic is stored right away, not once the
                                    // subscription finishes, so it is saved even if the subscribe
                                    // task below fails.
                                    SharedObjects.userTopic = response.body()?.user?.notification_topic!!
                                    FirebaseMessaging.getInstance().subscribeToTopic(response.body()?.user?.notification_topic!!).addOnCompleteListener(object : OnCompleteListener<Void> {
                                        override fun onComplete(task: Task<Void>) {
                                            var msg = getString(R.string.msg_subscribed)
                                            if (!task.isSuccessful) {
                                                msg = getString(R.string.msg_subscribe_failed)
                                            }
                                            LogHelper.d(msg)
                                        }
                                    })
                                }
                            }else{
                                // No stored key means no earlier subscription, so the client only
                                // subscribes, and only when the server sends a topic.
                                if (response.body()?.user?.notification_topic != null) {
                                    SharedObjects.userTopic = response.body()?.user?.notification_topic!!
                                    FirebaseMessaging.getInstance().subscribeToTopic(response.body()?.user?.notification_topic!!).addOnCompleteListener(object : OnCompleteListener<Void> {
                                        override fun onComplete(task: Task<Void>) {
                                            var msg = getString(R.string.msg_subscribed)
                                            if (!task.isSuccessful) {
                                                msg = getString(R.string.msg_subscribe_failed)
                                            }
                                            LogHelper.d(msg)
                                        }
                                    })
                                }
                            }

                            // Runs as soon as the Firebase tasks have been started, without
                            // waiting for them to finish.
                            getDepartments()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }



    /**
     * Third step: stores the departments list, then loads the cards only when error is 0.
     */
    fun getDepartments() {
        ApiHelper.myApiInterface
            .getDepartments(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<DepartmentsResponse> {
                override fun onResponse(call: Call<DepartmentsResponse>, response: Response<DepartmentsResponse>) {
                    if (response.body() != null) {
                        if (response.body()!!.error == null || response.body()!!.error != 0){
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            SharedObjects.departments = response.body()!!.departments
                            getCards()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<DepartmentsResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }



    /**
     * Last request of the chain: stores the cards, and only its success leads to the main screen.
     */
    private fun getCards() {
        ApiHelper.myApiInterface
            .allCards(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<BankAccountsResponse> {
                override fun onResponse(call: Call<BankAccountsResponse>, response: Response<BankAccountsResponse>) {
                    if (response.body() != null){
                        if (response.body()!!.error == null || response.body()!!.error != 0){
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            SharedObjects.cards = response.body()!!.cards
                            gotoMain()
                        }
                    }else{
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<BankAccountsResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }


    /**
     * Reached only after all four requests have succeeded and their results are stored in
     * SharedObjects.
     */
    private fun gotoMain() {
        recoverPassword.stopLoadingState()
        startActivity(Intent(context, MainActivity::class.java))
        // Finishing removes this screen, so pressing back from MainActivity does not return to
        // password recovery.
        finish()
    }

}
