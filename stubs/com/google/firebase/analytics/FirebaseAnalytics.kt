// Stand-in for FirebaseAnalytics: records the user, user properties and events in memory and sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /**
     * Firebase's FirebaseAnalytics exposes none of these recorded values; they exist only in this
     * stub.
     */
    var userId: String? = null
        private set
    val userProperties = mutableMapOf<String, String?>()
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
