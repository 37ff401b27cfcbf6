// Stand-in for Crashlytics (not served): records the user it is told about and sends nothing.
package com.crashlytics.android

object Crashlytics {

    var userIdentifier: String? = null
        private set
    var userEmail: String? = null
        private set

    fun setUserIdentifier(identifier: String?) {
        userIdentifier = identifier
    }

    fun setUserEmail(email: String?) {
        userEmail = email
    }
}
