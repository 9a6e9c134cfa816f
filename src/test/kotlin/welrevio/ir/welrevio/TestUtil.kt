package welrevio.ir.welrevio

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import okhttp3.OkHttpClient
import java.io.IOException
import stubserver.ApiServer
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.webservice.ApiEndpointInterface
import welrevio.ir.welrevio.webservice.ApiHelper

/** Wait for work done on another thread (OkHttp) whose result is posted to the main Looper:
 *  Robolectric's PAUSED main Looper only runs posted work when the test thread idles it. */
fun awaitOnMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Idle, then sleep 10 ms, so OkHttp's thread can post to the main Looper between checks.
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // One last idle runs a result that was posted after the final check, or at the deadline.
    shadowOf(Looper.getMainLooper()).idle()
    // check throws IllegalStateException; StartApp uses this as its end-of-chain signal.
    check(done()) { "timed out after $timeoutMs ms" }
}

/** Waits until every request the app sent has been answered and its callback has run on the main Looper. */
fun awaitReplies() {
    // This assumes the app's Retrofit uses an OkHttpClient. The count covers calls still in flight
    // on its dispatcher.
    val client = ApiHelper.retrofit.callFactory() as OkHttpClient
    awaitOnMain { client.dispatcher().runningCallsCount() == 0 }
}

/** The app's API on a network that drops every request whose path contains [path]. */
fun failingApi(path: String): ApiEndpointInterface {
    // The request fails before it is sent, and OkHttp reports an IOException the same way it
    // reports a dropped connection. Matching is by substring, so "profile" hits every path
    // containing it.
    val client = (ApiHelper.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
        if (chain.request().url().encodedPath().contains(path)) throw IOException("network down") else chain.proceed(chain.request())
    }.build()
    return ApiHelper.retrofit.newBuilder().client(client).build().create(ApiEndpointInterface::class.java)
}

/** The launcher Intent, as the host's launcher builds it from the manifest. */
fun launcherIntent(): Intent {
    // Every launch goes through here, so the shadow ConnectivityManager always reports an
    // internet-capable active network.
    hostOnline()
    val app = RuntimeEnvironment.getApplication()
    // The !! fails if the manifest declares no launcher activity.
    return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
}

/** The host's network: connected, and reaching the internet. */
fun hostOnline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Creates, starts and resumes the activity that [intent] names, as the host would. */
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        .setup().get()

/** Waits until the app starts another activity, then launches it. */
fun followNext(timeoutMs: Long = 10_000): Activity {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var next: Intent? = null
    // nextStartedActivity removes the intent from the queue, so the first non-null one is kept
    // rather than read again.
    awaitOnMain(timeoutMs) { next = next ?: app.nextStartedActivity; next != null }
    return launch(next!!)
}

/** The texts a person sees on [activity]'s screen. */
fun visibleTexts(activity: Activity): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        // isShown also checks ancestors, so hidden subtrees are skipped whole.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return out
}

/** A fresh server replacement, with the app's Retrofit pointed at it (Robolectric keeps static state across tests). */
fun startServer(): ApiServer {
    val server = ApiServer.start()
    // Both statics are replaced because Robolectric keeps them between tests. Call this before
    // storedSession, which uses myApiInterface.
    ApiHelper.retrofit = ApiHelper.retrofit.newBuilder().baseUrl(server.baseUrl()).build()
    ApiHelper.myApiInterface = ApiHelper.retrofit.create(ApiEndpointInterface::class.java)
    return server
}

/** Registers [mobile] on [server] through its API and stores the session with remember-me, as an earlier login leaves it. */
fun storedSession(server: ApiServer, mobile: String = "09120000001", password: String = "secret123"): String {
    val api = ApiHelper.myApiInterface
    // Request an SMS code, read it back from the server, evaluate it, then register with it, in
    // that order.
    api.requestToken(SharedObjects.accept, "1.0", mobile, "sms").execute()
    val code = server.lastCode(mobile)
    api.evaluateToken(SharedObjects.accept, "1.0", mobile, code).execute()
    val token = api.register(SharedObjects.accept, "1.0", code, mobile, "Test User", "u$mobile@example.com", password)
        .execute().body()!!.token!!
    // The launcher's startup reads these two values as a remembered login.
    SharedObjects.token = token
    SharedObjects.rememberMe = true
    return token
}

/** Starts the app from the launcher with a stored session on [server] and returns the dashboard it reaches. */
fun openDashboard(server: ApiServer, mobile: String = "09120000001"): MainActivity {
    storedSession(server, mobile)
    launch(launcherIntent())
    return followNext() as MainActivity
}
