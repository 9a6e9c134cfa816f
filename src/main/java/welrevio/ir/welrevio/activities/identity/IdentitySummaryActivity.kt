/*
 * Shows the identity details and the two images collected earlier, then uploads them and refreshes
 * the user's profile. The data arrives as JSON in the intent and is held in the verification
 * field, which fills the screen and supplies the upload. Pressing the next button starts a chain
 * of two calls. The verification save call runs first, and only if it succeeds does the profile
 * call run. Success there opens the result screen. A result code of 100 coming back from that
 * screen closes this activity and passes 100 on to whoever started it.
 */
package welrevio.ir.welrevio.activities.identity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.VerificationSave
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.ProfileResponse
import welrevio.ir.welrevio.webservice.ProfileSaveResponse

class IdentitySummaryActivity : ParentActivity() {
    /**
     * The empty default is replaced in getIntentData, and every later read goes through safe
     * calls.
     */
    var verification: VerificationSave? = VerificationSave()

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_identity_summary)
    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setActivityContent() {

        findViewById<TextView>(R.id.name).text = verification?.name
        findViewById<TextView>(R.id.phone).text = verification?.phone
        findViewById<TextView>(R.id.nationalCode).text = verification?.national_code

        // The images are stored as URI strings, and uploadDocument turns the same strings into
        // local files.
        findViewById<ImageView>(R.id.userImg).setImageURI(Uri.parse(verification?.face_image))
        findViewById<ImageView>(R.id.documentImg).setImageURI(Uri.parse(verification?.id_card_front))
    }

    override fun getIntentData() {
        // The key "verifications" is the one UserInfoEntryActivity uses when it writes the JSON.
        verification = Gson().fromJson(intent.getStringExtra("verifications"), VerificationSave::class.java)
    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {
        findViewById<HivaButton>(R.id.nextStep).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                uploadDocument()
            }
        })

        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }
    }

    /**
     * The button stays in its loading state until the whole chain settles: on a failed save here,
     * or after the profile refresh in reloadProfile.
     */
    private fun uploadDocument() {
        findViewById<HivaButton>(R.id.nextStep).startLoadingState()

        val faceImg = verification?.face_image
        // Only the URI's path is used to build the File; if the URI has no path, the !! throws
        // before any request is made.
        val faceFile = File(Uri.parse(faceImg).path!!)
        val faceBody:RequestBody = RequestBody.create(MediaType.get("*/*"), faceFile)
        // Each image is sent as a multipart part named after its model field, with the file's own
        // name and a generic media type.
        val faceFileUpload = MultipartBody.Part.createFormData("face_image", faceFile.name, faceBody)


        val documentImg = verification?.id_card_front
        val documentFile = File(Uri.parse(documentImg).path!!)
        val documentBody:RequestBody = RequestBody.create(MediaType.get("*/*"), documentFile)
        val documentFileUpload = MultipartBody.Part.createFormData("id_card_front", documentFile.name, documentBody)

        // The three text fields are forced non-null, so a missing name, national code or phone
        // throws here instead of sending a request.
        ApiHelper.myApiInterface.profileVerificationSave(SharedObjects.accept, SharedObjects.appVersion,
            SharedObjects.token,
            verification?.name!!,
            verification?.national_code!!,
            verification?.phone!!,
            documentFileUpload,
            faceFileUpload)
            .enqueue(object: Callback<ProfileSaveResponse> {
                override fun onResponse(call: Call<ProfileSaveResponse>, response: Response<ProfileSaveResponse>) {
                    if(response.body() != null){
                        // Only an error value of exactly 0 counts as success. For example, error =
                        // 1 or a missing error shows the server's messages, while error = 0 moves
                        // on to reloadProfile.
                        if(response.body()!!.error == null || response.body()!!.error != 0){

                            findViewById<HivaButton>(R.id.nextStep).stopLoadingState()
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            // The loading state is deliberately left on here.
                            // reloadProfile stops it once the profile call finishes.
                            reloadProfile()
                        }
                    }else{
                        // A null body means the response was not successful, so the raw error body
                        // goes to ErrorHandler.
                        findViewById<HivaButton>(R.id.nextStep).stopLoadingState()
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<ProfileSaveResponse>, t: Throwable) {
                    findViewById<HivaButton>(R.id.nextStep).stopLoadingState()
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })

    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only result code 100 is acted on, and the request code is ignored. This passes the
        // signal from IdentityUploadResultActivity back up the chain of screens.
        if(resultCode == 100){
            setResult(100)
            finish()
        }
    }

    /**
     * Fetches the profile after a successful save, so the user held in SharedObjects reflects the
     * new verification.
     */
    private fun reloadProfile(){

        ApiHelper.myApiInterface.getProfile(SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token)
            .enqueue(object: Callback<ProfileResponse> {
                override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                    // The loading state begun in uploadDocument ends here on every response,
                    // before the outcome is checked.
                    findViewById<HivaButton>(R.id.nextStep).stopLoadingState()
                    if(response.body() != null){
                        if(response.body()!!.error == null || response.body()!!.error != 0){

                            Toast.makeText(context,response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }else{
                            // A success response must carry a user, or the !! throws before the
                            // next screen opens.
                            SharedObjects.user = response.body()!!.user!!

                            // This is started for a result so that its code 100 reaches
                            // onActivityResult above.
                            startActivityForResult(Intent(context, IdentityUploadResultActivity::class.java), 0)

                        }
                    }else{
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                    findViewById<HivaButton>(R.id.nextStep).stopLoadingState()
                    Toast.makeText(context,t.message, Toast.LENGTH_SHORT).show()
                }
            })

    }
}
