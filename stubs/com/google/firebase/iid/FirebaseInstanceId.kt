// A plain stand-in for Google's push service (Firebase instance ids), which is not rebuilt here; written from the app's call sites.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.UUID

/**
 * Hands out one random push token per process, as an already completed task.
 */
class FirebaseInstanceId private constructor() {

    /**
     * Random per process; Firebase keeps one token across restarts.
     */
    private val result = InstanceIdResult(UUID.randomUUID().toString())

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
