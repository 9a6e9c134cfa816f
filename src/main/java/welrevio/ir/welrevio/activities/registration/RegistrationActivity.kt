/*
 * Registers a new account from the form and then loads the user's data in a fixed chain before
 * opening the main screen. The button's click handler checks that the two password fields match
 * and sends the register request. On success it stores the user and token in SharedObjects and
 * starts getInitData, then gotoGetProfile, getDepartments and getCards, and finally gotoMain. Each
 * step starts only from the success branch of the previous callback and sends the stored token, so
 * this order must be kept. Every step has the same three outcomes: a transport failure, a body
 * whose error code is not zero, or a null body whose errorBody goes to ErrorHandler.
 */
package welrevio.ir.welrevio.activities.registration

import android.content.Intent
import android.widget.Toast
import com.appizona.yehiahd.fastsave.FastSave
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_registeration.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.LogHelper
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.BankAccountsResponse
import welrevio.ir.welrevio.webservice.DepartmentsResponse
import welrevio.ir.welrevio.webservice.InitResponse
import welrevio.ir.welrevio.webservice.LoginResponse
import welrevio.ir.welrevio.webservice.ProfileResponse

/**
 * Only setContentViewActivity and setViewListeners do any work here; the other overridden hooks
 * are left empty.
 */
class RegistrationActivity : NewParent() {

    override fun setActivityContent() {

    }

    override fun setContentViewActivity() {
        // This layout supplies dashboardBtn, nameAndFamily, email, password and passwordRepeat
        // through the synthetic view import, so the listeners and callbacks below depend on it
        // being set first.
        setContentView(R.layout.activity_registeration)
    }

    override fun prepareToolbar() {

    }

    override fun getIntentData() {

    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {
        // One tap runs the whole registration chain; the loading state shows that a request is in
        // flight until some step stops it.
        dashboardBtn.setOnClickListener {
            if (verify()) {
                dashboardBtn.startLoadingState()
                // The request carries the shared accept, appVersion, miniToken and mobile values,
                // which this class reads but never sets, followed by the typed name, email and
                // password; the repeated password is only used by verify.
                ApiHelper.myApiInterface.register(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.miniToken,
                    SharedObjects.mobile,
                    nameAndFamily.text.toString(),
                    email.text.toString(),
                    password.text.toString()
                ).enqueue(object : Callback<LoginResponse> {
                    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                        // A network or conversion failure shows the throwable's message, which may
                        // be null. Every step that stops the chain also ends the button's loading
                        // state, so the user can try again.
                        dashboardBtn.stopLoadingState()
                        Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<LoginResponse>,
                        response: Response<LoginResponse>
                    ) {
                        // With Retrofit, body() is null for responses whose HTTP status is not
                        // successful, so this check separates server-side errors from
                        // application-level ones.
                        if (response.body() != null) {
                            // An error code of 0 means success; any other value, for example 1,
                            // shows the server's messages text and stops the chain.
                            if (response.body()?.error == 0) {
                                // The token saved here is the one that getInitData,
                                // gotoGetProfile, getDepartments and getCards send.
                                SharedObjects.user = response.body()?.user!!
                                SharedObjects.token = response.body()?.token!!

                                /**
                                 * پس از لاگین موفق، اطلاعات زیر به ترتیب دریافت میگردد
                                 * و سپس وارد اکتیویتی اصلی برنامه میشود
                                 *
                                 * اطلاعات اولیه
                                 * پروفایل کاربر
                                 * اسامی دپارتمان ها
                                 * کارت ها
                                 */
                                getInitData()
                            } else {
                                dashboardBtn.stopLoadingState()
                                Toast.makeText(
                                    context,
                                    response.body()?.messages,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            dashboardBtn.stopLoadingState()
                            // A non-success HTTP status skips the message toast; the raw error
                            // body is passed to ErrorHandler instead.
                            ErrorHandler.handle(response.errorBody())
                        }
                    }
                })
            } else {
                // When verify fails no request is made and the loading state is never started, so
                // there is nothing to stop.
                Toast.makeText(context, "رمز های عبور وارد شده با یگدیگر منطبق نیست", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only the two password fields are compared, as exact strings; both empty passes, and name and
     * email are not checked.
     */
    fun verify(): Boolean {
        return password.text.toString() == passwordRepeat.text.toString()

    }

    fun getInitData() {
        // First step after registration: it fetches init data using the freshly stored token.
        val apiInterface = ApiHelper.myApiInterface
        val call = apiInterface.getInit(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        )
        call.enqueue(object : Callback<InitResponse> {
            override fun onFailure(call: Call<InitResponse>, t: Throwable) {
                dashboardBtn.stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<InitResponse>,
                response: Response<InitResponse>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {

                        // The whole response object is kept, not just one field of it.
                        SharedObjects.init = response.body()!!

                        gotoGetProfile()

                    } else {
                        dashboardBtn.stopLoadingState()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    dashboardBtn.stopLoadingState()
                    ErrorHandler.handle(response.errorBody())
                }
            }
        })
    }

    /**
     * Second step: it fetches the profile, refreshes the stored user, manages the notification
     * topic and then moves on to departments.
     */
    private fun gotoGetProfile() {
        val apiInterface = ApiHelper.myApiInterface
        val call = apiInterface.getProfile(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        )
        call.enqueue(object : Callback<ProfileResponse> {
            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                dashboardBtn.stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<ProfileResponse>,
                response: Response<ProfileResponse>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        // This replaces the user saved from the register response with the profile
                        // version.
                        SharedObjects.user = response.body()!!.user!!

                        // When FastSave has no "userTopic" key, the server's topic is subscribed
                        // to if there is one; a null user or topic skips the subscription and the
                        // chain still continues.
                        if (!FastSave.getInstance().isKeyExists("userTopic")) {
                            response.body()?.user?.let { user ->
                                user.notification_topic?.let {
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
                            }
                        } else {
                            // With a stored topic, subscriptions change only when the server
                            // reports a different, non-null topic: the old one is dropped and the
                            // new one replaces it. An equal or missing topic causes no Firebase call.
                            if (response.body()?.user?.notification_topic != null &&
                                SharedObjects.userTopic != response.body()?.user?.notification_topic) {
                                // The old topic is read from SharedObjects.userTopic as the call's
                                // argument before it is overwritten two statements later, so the
                                // right topic is dropped.
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(SharedObjects.userTopic).addOnCompleteListener { task ->
                                    var msg = getString(R.string.msg_subscribed)
                                    if (!task.isSuccessful) {
                                        msg = getString(R.string.msg_subscribe_failed)
                                    }
                                    LogHelper.d(msg)
                                }

                                // The new topic is stored right away, without waiting for the
                                // unsubscribe or the subscribe to complete.
                                SharedObjects.userTopic = response.body()?.user?.notification_topic!!

                                FirebaseMessaging.getInstance().subscribeToTopic(response.body()?.user?.notification_topic!!)
                                    .addOnCompleteListener { task ->
                                        var msg = getString(R.string.msg_subscribed)
                                        if (!task.isSuccessful) {
                                            msg = getString(R.string.msg_subscribe_failed)
                                        }
                                        LogHelper.d(msg)
                                    }
                            }
                        }
                        // Departments are requested whichever topic branch ran, and while any
                        // Firebase calls are still pending.
                        getDepartments()
                    } else {
                        dashboardBtn.stopLoadingState()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    dashboardBtn.stopLoadingState()
                    ErrorHandler.handle(response.errorBody())
                }
            }
        })
    }

    /**
     * Third step: it stores the departments list from a successful response and then starts
     * getCards.
     */
    fun getDepartments() {
        val apiInterface = ApiHelper.myApiInterface
        val call = apiInterface.getDepartments(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        )
        call.enqueue(object : Callback<DepartmentsResponse> {
            override fun onFailure(call: Call<DepartmentsResponse>, t: Throwable) {
                dashboardBtn.stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<DepartmentsResponse>,
                response: Response<DepartmentsResponse>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        // The list is assigned as returned; this code does not filter or check it
                        // for emptiness.
                        SharedObjects.departments = response.body()!!.departments

                        getCards()
                    } else {
                        dashboardBtn.stopLoadingState()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    dashboardBtn.stopLoadingState()
                    ErrorHandler.handle(response.errorBody())
                }
            }
        })
    }

    /**
     * Last fetch: it stores the cards and then hands off to gotoMain, so the main screen opens
     * only after all four fetches have succeeded.
     */
    private fun getCards() {
        val apiInterface = ApiHelper.myApiInterface
        val call = apiInterface.allCards(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token
        )
        call.enqueue(object : Callback<BankAccountsResponse> {
            override fun onFailure(call: Call<BankAccountsResponse>, t: Throwable) {
                dashboardBtn.stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<BankAccountsResponse>,
                response: Response<BankAccountsResponse>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.error == 0) {
                        // Cards are the final shared data set here before navigation.
                        SharedObjects.cards = response.body()!!.cards

                        gotoMain()
                    } else {
                        dashboardBtn.stopLoadingState()
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    dashboardBtn.stopLoadingState()
                    ErrorHandler.handle(response.errorBody())
                }
            }
        })
    }

    private fun gotoMain() {
        // The loading state is cleared here once the whole chain has succeeded, and by each step
        // that stops it.
        dashboardBtn.stopLoadingState()
        startActivity(Intent(context, MainActivity::class.java))
        // Finishing removes registration from the back stack, so pressing back in the main screen
        // does not return to this form.
        finish()
    }

    /**
     * Left empty, so this screen has no content to reload.
     */
    override fun refreshContent() {

    }
}
