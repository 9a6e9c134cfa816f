/*
 * First step of the identity flow. It collects the name, national code and phone number and checks
 * only that none of them is empty. It then stores them in a VerificationSave and passes it as JSON
 * to DocumentEntryActivity. A result code of 100 coming back closes this screen and passes 100 on.
 */
package welrevio.ir.welrevio.activities.identity

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.VerificationSave

class UserInfoEntryActivity : ParentActivity() {
    /**
     * This starts empty and is filled only when the next button passes verify.
     */
    var verification: VerificationSave? = VerificationSave()

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_user_info_intry)
    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setActivityContent() {

    }

    override fun getIntentData() {

    }

    override fun prepareToolbar() {

    }

    override fun setViewListeners() {

        findViewById<ImageButton>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<HivaButton>(R.id.nextStep).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(verify()){

                    // The fields are written only after verify succeeds, so none of them is empty
                    // here.
                    verification?.name = findViewById<EditText>(R.id.nameAndFamily).text.toString()
                    verification?.national_code = findViewById<EditText>(R.id.nationalCode).text.toString()
                    verification?.phone = findViewById<EditText>(R.id.phone).text.toString()

                    val intent = Intent(context, DocumentEntryActivity::class.java)
                    // The whole model travels as a JSON string under "verifications", the key
                    // IdentitySummaryActivity reads.
                    intent.putExtra("verifications", Gson().toJson(verification))
                    startActivityForResult(intent, 0)

                }else{
                    // A failed check shows a long toast and does not move to the next screen.
                    Toast.makeText(context, "لطفا تمامی فیلدها را تکمیل نمایید.", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun verify():Boolean{


        // This checks only for at least one character in each field. For example, a single space
        // passes, and so does a phone number of any length.
        if(findViewById<EditText>(R.id.nameAndFamily).text.length > 0 &&
            findViewById<EditText>(R.id.nationalCode).text.length > 0 &&
            findViewById<EditText>(R.id.phone).text.length > 0){


            return true
        }

        return false

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result code 100 from a child screen closes this one too, and the same code is handed to
        // its own caller.
        if(resultCode == 100){
            setResult(100)
            finish()
        }
    }
}
