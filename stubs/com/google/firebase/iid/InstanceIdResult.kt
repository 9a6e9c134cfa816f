// A plain stand-in for Google's push service (Firebase instance ids), which is not rebuilt here; written from the app's call sites.
package com.google.firebase.iid

/**
 * The push token of this app instance.
 */
class InstanceIdResult internal constructor(val token: String)
