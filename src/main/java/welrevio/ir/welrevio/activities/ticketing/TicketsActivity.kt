/*
 * Lists the user's support tickets and sends new ones. onResume fetches the list with the stored
 * token and builds a fresh adapter each time; tapping an item passes that Ticket as JSON in the
 * "ticket" extra to MessagingActivity. The form state lives in two fields: department, set by the
 * selector dialog through departmentSelected, and attachment, set from the crop screen's result.
 * sendTicket reads both, picks the plain or the multipart endpoint, and on success clears both
 * fields and the form views before reloading the list. Non-2xx replies go through ErrorHandler,
 * and network failures toast their message.
 */
package welrevio.ir.welrevio.activities.ticketing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import hivatec.ir.hivatectools.views.HivaButton

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.dialog.DialogDepartmentSelectorFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Department
import welrevio.ir.welrevio.model.Ticket
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.PublicResponse
import welrevio.ir.welrevio.webservice.TicketsResponse

/**
 * Support tickets: the list (a tap opens the conversation in MessagingActivity) and a form for a
 * new ticket to a department, with an optional cropped image as attachment.
 */
class TicketsActivity : ParentActivity(), DialogDepartmentSelectorFragment.DepartmentSelector {
    /**
     * Chosen through DialogDepartmentSelectorFragment. It is null until the user picks one and
     * again after a successful send, and sendTicket will not send while it is null.
     */
    private var department: Department? = null

    /** File uri of the cropped attachment; null sends the ticket without one. */
    private var attachment: Uri? = null

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_tickets)
    }

    override fun getIntentData() {

    }

    override fun instantiateViews() {
        // Vertical and not reversed; the adapter is only set later, each time getTickets succeeds.
        findViewById<RecyclerView>(R.id.ticketsContainer).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {
        findViewById<TextView>(R.id.departmentSelect).setOnClickListener {
            // This activity is set as the listener before the dialog is shown, so the pick comes
            // back through departmentSelected.
            val dialog = DialogDepartmentSelectorFragment()
            dialog.listener = this
            dialog.show(supportFragmentManager, dialog.tag)
        }
        findViewById<Button>(R.id.attachBtn).setOnClickListener {
            // The result returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE, and a
            // second pick replaces the earlier attachment.
            startActivityForResult(CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).getIntent(this), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
        findViewById<HivaButton>(R.id.sendBtn).setOnClickListener { sendTicket() }
    }

    override fun setActivityContent() {

    }

    override fun refreshContent() {

    }

    override fun onResume() {
        super.onResume()
        // Reloading here also shows changes made in MessagingActivity (seen, closed).
        getTickets()
    }

    /**
     * Called by the selector dialog. The label shows the department's name so the user can see
     * where the ticket will go.
     */
    override fun departmentSelected(department: Department) {
        this.department = department
        findViewById<TextView>(R.id.departmentSelect).text = department.name
    }

    /**
     * Fetches every ticket for SharedObjects.token. It runs from onResume and after a successful
     * send, and it replaces the adapter each time instead of updating the old one.
     */
    private fun getTickets() {
        ApiHelper.myApiInterface.getTickets(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object : Callback<TicketsResponse> {
                override fun onResponse(call: Call<TicketsResponse>, response: Response<TicketsResponse>) {
                    if (response.body() != null) {
                        // Only error == 0 counts as success; a body with any other code shows the
                        // server's messages instead of the list.
                        if (response.body()!!.error == 0) {
                            val adapter = HivaRecyclerAdapter(response.body()!!.tickets)
                            adapter.setOnItemClickListener(Ticket::class.java, object : OnItemClickListener<Ticket> {
                                override fun onItemClicked(item: Ticket?, holder: ItemHolder) {
                                    // The tapped Ticket goes as Gson JSON in the "ticket" extra,
                                    // so MessagingActivity works on its own parsed copy.
                                    val intent = Intent(context, MessagingActivity::class.java)
                                    intent.putExtra("ticket", Gson().toJson(item))
                                    startActivity(intent)
                                }
                            })
                            findViewById<RecyclerView>(R.id.ticketsContainer).adapter = adapter
                        } else {
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<TicketsResponse>, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Without a department it shows a toast and returns before the loading state starts, so the
     * button is not left spinning.
     */
    private fun sendTicket() {
        if (department == null) {
            Toast.makeText(context, "لطفا دپارتمان را انتخاب کنید", Toast.LENGTH_SHORT).show()
            return
        }
        findViewById<HivaButton>(R.id.sendBtn).startLoadingState()
        val subject = findViewById<EditText>(R.id.subjectEdt).text.toString()
        val content = findViewById<EditText>(R.id.contentEdt).text.toString()
        // With no attachment the plain sendTicket endpoint is used. Otherwise the image goes as a
        // multipart part named "user_attachment" to sendTicketWithAttach. Both calls send the same
        // department id, subject and content.
        val call = if (attachment == null)
            ApiHelper.myApiInterface.sendTicket(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
                department!!.id!!, subject, content)
        else {
            // The crop screen returns a file uri, so its path is the image file.
            val file = File(attachment!!.path!!)
            val part = MultipartBody.Part.createFormData("user_attachment", file.name, RequestBody.create(MediaType.get("*/*"), file))
            ApiHelper.myApiInterface.sendTicketWithAttach(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
                department!!.id!!, subject, content, part)
        }
        call.enqueue(object : Callback<PublicResponse> {
            override fun onResponse(call: Call<PublicResponse>, response: Response<PublicResponse>) {
                // The loading state stops on every reply, whatever its outcome, so the button can
                // be pressed again.
                findViewById<HivaButton>(R.id.sendBtn).stopLoadingState()
                if (response.body() != null) {
                    Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    if (response.body()!!.error == 0) {
                        // The form is emptied for the next ticket and the list reloaded to show
                        // this one.
                        department = null
                        attachment = null
                        // The labels go back to their starting text along with the cleared fields,
                        // so no stale department name or attached mark stays on screen.
                        findViewById<TextView>(R.id.departmentSelect).text = "انتخاب دپارتمان"
                        findViewById<Button>(R.id.attachBtn).text = "پیوست تصویر"
                        findViewById<EditText>(R.id.subjectEdt).setText("")
                        findViewById<EditText>(R.id.contentEdt).setText("")
                        getTickets()
                    }
                } else {
                    ErrorHandler.handle(response.errorBody())
                }
            }

            override fun onFailure(call: Call<PublicResponse>, t: Throwable) {
                findViewById<HivaButton>(R.id.sendBtn).stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Only a successful crop is taken; a cancelled crop keeps any earlier attachment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            attachment = CropImage.getActivityResult(data).uri
            // The new button text only marks the choice for the user; sendTicket reads attachment,
            // not this text.
            findViewById<Button>(R.id.attachBtn).text = "تصویر پیوست شد"
        }
    }
}
