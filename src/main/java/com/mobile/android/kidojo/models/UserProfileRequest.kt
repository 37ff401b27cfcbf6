/*
 * Groups a user's profile fields into one immutable value with generated equals, hashCode and
 * copy.
 */
package com.mobile.android.kidojo.models

/**
 * Only the names, profileImageUrl and gender accept null.
 */
data class UserProfileRequest (
        val deviceId: String,
        val emailAddress: String,
        val phoneNumber : String,
        val firstName: String?,
        val lastName: String?,
        val profileType: ProfileType,
        val userId : String,
        val profileImageUrl : String?,
        val gender: String?
)
