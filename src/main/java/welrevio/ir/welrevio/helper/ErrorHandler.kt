package welrevio.ir.welrevio.helper

import android.content.Intent
import android.widget.Toast

import com.appizona.yehiahd.fastsave.FastSave

import hivatec.ir.hivatectools.helper.G

import okhttp3.ResponseBody

import org.json.JSONObject

import welrevio.ir.welrevio.activities.IntroActivity

/**
 * Shows the error body of a non-2xx reply as a toast, parsed as SplashActivity does inline, and on
 * "user_invalid_session_error" drops the stored token and goes back to the intro screen.
 */
object ErrorHandler {

    fun handle(body: ResponseBody?) {
        // The body can be read only once. A read failure is treated as an empty body.
        val raw = try {
            body?.string() ?: ""
        } catch (e: Exception) {
            ""
        }
        val json = try {
            JSONObject(raw)
        } catch (e: Exception) {
            null
        }
        // "messages" is a plain string or an object of field errors (with its long_message_display
        // setting inside), joined one per line. A body that is not JSON is shown as it is.
        val messages = json?.optJSONObject("messages")
        val text = when {
            json == null -> raw
            messages != null -> messages.keys().asSequence().filter { it != "long_message_display" }
                .joinToString("\n") { messages.optString(it) }
            else -> json.optString("messages")
        }
        // The display time comes from the messages object, or else from the top level. A missing
        // or non-numeric value falls back to Toast.LENGTH_SHORT.
        val duration = (messages ?: json)?.optString("long_message_display")?.toIntOrNull() ?: Toast.LENGTH_SHORT
        // An empty or blank body shows no toast, but the session check below still runs.
        if (text.isNotBlank()) Toast.makeText(G.context, text, duration).show()
        if (json?.optString("error_id") == "user_invalid_session_error") {
            // The token is deleted before the intro screen opens, so the next start does not reuse
            // the rejected session.
            FastSave.getInstance().deleteValue("token")
            // NEW_TASK is required because G.context is the Application, not an Activity.
            // CLEAR_TASK drops every open screen.
            G.context.startActivity(
                Intent(G.context, IntroActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
