/*
 * Settings screen that only inflates activity_setting and makes its back view close the screen;
 * every other ParentActivity hook is left empty, so nothing is loaded or refreshed.
 */
package welrevio.ir.welrevio.activities.profile

import hivatec.ir.hivatectools.activityHelpers.ParentActivity
import kotlinx.android.synthetic.main.activity_setting.*
import welrevio.ir.welrevio.R

class SettingActivity : ParentActivity() {
    override fun prepareToolbar() {

    }

    override fun getIntentData() {

    }

    override fun refreshContent() {

    }

    override fun instantiateViews() {

    }

    override fun setViewListeners() {
        back.setOnClickListener {
            onBackPressed()
        }
    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_setting)
    }

    override fun setActivityContent() {

    }
}
