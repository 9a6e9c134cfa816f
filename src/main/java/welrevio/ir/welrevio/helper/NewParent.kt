package welrevio.ir.welrevio.helper

import com.appizona.yehiahd.fastsave.FastSave

import hivatec.ir.hivatectools.activityHelpers.ParentActivity

/**
 * Base of the newer screens: ParentActivity's hooks and context, plus the FastSave store as
 * sPHelper. It is fetched on first use, since MainActivity() is also built without a Context.
 */
abstract class NewParent : ParentActivity() {
    /**
     * Lazy, so nothing touches FastSave until first use, by which time App has initialised it.
     */
    val sPHelper: FastSave by lazy { FastSave.getInstance() }
}
