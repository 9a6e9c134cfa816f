// A plain stand-in for Google's push service (Firebase Cloud Messaging), which is not rebuilt here; written from the app's call sites.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Topic subscriptions, kept in memory in [topics]; every call succeeds at once.
 */
class FirebaseMessaging private constructor() {

    /** The topics subscribed to in this process. */
    val topics = HashSet<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        // Completed at once; Firebase's task waits on its server and can fail.
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
