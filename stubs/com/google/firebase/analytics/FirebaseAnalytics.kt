// Stand-in for Firebase Analytics: each event and all its parameters go to Logcat under the tag
// "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Each getInstance call makes a new object, while Firebase returns one shared instance.
 */
class FirebaseAnalytics private constructor() {
    @Suppress("DEPRECATION")
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.sorted()?.associateWith { params.get(it) }}")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
