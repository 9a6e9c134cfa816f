/*
 * Final confirmation screen of the identity flow. Its dashboard button finishes it with result
 * code 100, which the screens that started it watch for so they can close too.
 */
package welrevio.ir.welrevio.activities.identity

import android.view.View
import android.widget.ImageButton

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R

class IdentityUploadResultActivity : ParentActivity() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_identity_upload_result)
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

        findViewById<HivaButton>(R.id.dashboardBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Result code 100 is the value that IdentitySummaryActivity and
                // UserInfoEntryActivity check for before they close themselves.
                setResult(100)
                finish()
            }
        })
    }
}
