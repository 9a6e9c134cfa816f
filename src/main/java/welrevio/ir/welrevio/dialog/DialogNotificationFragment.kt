/*
 * Shows a notification passed in as JSON in a title-less dialog with a transparent window
 * background, then tells the server it was opened. onCreateView styles the window, and
 * onViewCreated parses the argument and fills the title and content views. setNotificationOpened
 * then sends the status update asynchronously and shows a toast only when the reply reports an
 * error or the call fails.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import hivatec.ir.hivatectools.helper.G
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Notification
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.PublicResponse

class DialogNotificationFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_notification, container, false)
        // The window styling is skipped when the fragment has no dialog window, so only the layout
        // is inflated then.
        if (dialog?.window != null) {
            dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gson = Gson()
        // The "NOTIFICATIONINFO" argument must hold a Notification serialized as JSON. Its title
        // and message fill the views, and its id becomes the key of the status update.
        val notification = gson.fromJson(arguments?.getString("NOTIFICATIONINFO"), Notification::class.java)
        view.findViewById<TextView>(R.id.title).text = notification.title
        view.findViewById<TextView>(R.id.content).text = notification.message

        // set notification as opened

        setNotificationOpened(notification.id.toString())
    }

    /**
     * Sends an "OPENED" status for the given id together with the shared accept value, app version
     * and token. The call is enqueued, so the dialog is shown without waiting for the reply.
     */
    private fun setNotificationOpened(notificationID: String) {
        val call = ApiHelper.myApiInterface.updateNotificationStatus(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            notificationID,
            "OPENED"
        )
        call.enqueue(object : Callback<PublicResponse> {
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                // A null body, for example on a non-success HTTP status, is not shown here; the
                // error body is handed to ErrorHandler instead.
                if (response.body() != null) {
                    val publicResponse = response.body()!!
                    // A non-zero error field is the server's own failure signal, and its messages
                    // are shown as a toast. A zero error gives no feedback at all.
                    if (publicResponse.error != 0) {
                        Toast.makeText(G.context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    }
                } else ErrorHandler.handle(response.errorBody())
            }

            // Network or conversion failures surface only as a toast with the throwable's message;
            // nothing is retried. The toasts use the application's context, which stays when the
            // dialog is closed before the reply.
            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                Toast.makeText(G.context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
