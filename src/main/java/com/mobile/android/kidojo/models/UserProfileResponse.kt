/*
 * Holds a user profile as returned by the create and fetch profile calls; names, image URL and
 * gender can be changed afterwards.
 */
package com.mobile.android.kidojo.models

data class UserProfileResponse(
        val deviceId: String,
        val emailAddress: String,
        val phoneNumber: String,
        val profileType: ProfileType,
        val teacherId: String,
        val parentId: String,
        var firstName: String,
        var lastName: String,
        val registerUser: Boolean,
        val userId: String,
        var profileImageUrl: String,
        var gender: String
)
