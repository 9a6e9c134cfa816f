/*
 * Shows the password recovery result layout on a ParentActivity screen; every other hook is empty,
 * so the screen adds no views, listeners, intent data or refresh logic.
 */
package welrevio.ir.welrevio.activities.registration

import hivatec.ir.hivatectools.activityHelpers.ParentActivity

import welrevio.ir.welrevio.R

class PasswordRecoveryResultActivity : ParentActivity() {
    override fun setContentViewActivity() {
        setContentView(R.layout.activity_password_recovery_result)
    }

    override fun instantiateViews() {
    }

    override fun prepareToolbar() {
    }

    override fun setActivityContent() {
    }

    override fun setViewListeners() {
    }

    override fun getIntentData() {
    }

    override fun refreshContent() {
    }
}
