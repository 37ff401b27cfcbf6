/*
 * Mutable user record; every field defaults to empty or zero, allowing no-argument construction.
 */
package com.mobile.android.kidojo.models

data class Profile(
        var id: String = "",
        var name: String = "",
        var createDate: Long = 0,
        var profileId: String = "",
        var email: String = "",
        var photoUrl: String = "",
        var registrationToken: String = ""
)
