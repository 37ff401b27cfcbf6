package com.mobile.android.kidojo.models

// POJO class for the Authorized Parents
data class AuthorizedParent(
    val parentId: String,
    val firstName: String,
    val lastName: String,
    val gender: String,
    val mobileNumber: String,
    val emailAddress: String,
    val schoolId: String,
    val parentType: String,
    val status: String,
    val relationship: String,
    val appUser: Boolean
)
