package welrevio.ir.welrevio.activities.identity

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageView

import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.VerificationSave

/**
 * Second identity step: the ID card front and a face photo are picked through the crop screen,
 * and their file uris go on with the "verifications" JSON to IdentitySummaryActivity.
 */
class DocumentEntryActivity : ParentActivity() {
    /**
     * getIntentData replaces this object. If that yields null, every ?. below skips, so picks are
     * not kept and the next step stays off.
     */
    var verification: VerificationSave? = VerificationSave()

    /** Which image the open crop screen is for: the face photo, or else the ID card. */
    private var pickingFace = false

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_document_entry)
    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setActivityContent() {
        updateNextStep()
    }

    override fun getIntentData() {
        verification = Gson().fromJson(intent.getStringExtra("verifications"), VerificationSave::class.java)
    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {
        findViewById<Button>(R.id.idCardBtn).setOnClickListener { pickImage(false) }
        findViewById<Button>(R.id.faceBtn).setOnClickListener { pickImage(true) }
        findViewById<HivaButton>(R.id.nextStep).setOnClickListener {
            val intent = Intent(context, IdentitySummaryActivity::class.java)
            intent.putExtra("verifications", Gson().toJson(verification))
            // Started for a result so that result 100 from the summary screen comes back through
            // onActivityResult.
            startActivityForResult(intent, 0)
        }
    }

    private fun pickImage(face: Boolean) {
        // Both images share one crop request code, so this flag is the only thing telling
        // onActivityResult which image the result belongs to.
        pickingFace = face
        startActivityForResult(CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).getIntent(this), CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /** The next step opens only once both images are picked. */
    private fun updateNextStep() {
        // Each pick is stored as a uri string, because the whole object travels on as JSON.
        val ready = verification?.face_image != null && verification?.id_card_front != null
        findViewById<HivaButton>(R.id.nextStep).setOn(ready)
        findViewById<HivaButton>(R.id.nextStep).isEnabled = ready
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled crop returns another result code, which leaves the earlier pick and the
        // button state as they were.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val uri = CropImage.getActivityResult(data).uri
            if (pickingFace) {
                verification?.face_image = uri.toString()
                findViewById<ImageView>(R.id.faceImg).setImageURI(uri)
            } else {
                verification?.id_card_front = uri.toString()
                findViewById<ImageView>(R.id.idCardImg).setImageURI(uri)
            }
            // Re-checked after every pick, so the button opens only on the pick that completes the
            // pair.
            updateNextStep()
        }

        // Result 100 (back to the dashboard) is passed up to UserInfoEntryActivity.
        if (resultCode == 100) {
            setResult(100)
            finish()
        }
    }
}
