// Stand-in for Crashlytics (not served): records the user it is told about and sends nothing.
package com.crashlytics.android

object Crashlytics {

    @JvmStatic
    var userIdentifier: String? = null
        private set
    @JvmStatic
    var userEmail: String? = null
        private set

    @JvmStatic
    fun setUserIdentifier(identifier: String?) {
        userIdentifier = identifier
    }

    @JvmStatic
    fun setUserEmail(email: String?) {
        userEmail = email
    }
}
