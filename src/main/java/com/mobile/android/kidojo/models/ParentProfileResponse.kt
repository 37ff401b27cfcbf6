/*
 * A parent's profile with identity, contact and school fields, account status, whether they use
 * the app, and a list of AuthorizedParent entries.
 */
package com.mobile.android.kidojo.models

data class ParentProfileResponse(
        val parentId: String,
        val emailAddress: String,
        val firstName: String,
        val lastName: String,
        val gender: String,
        val mobileNumber: String,
        val schoolId: String,
        val parentType: String,
        val status: String,
        val relationship: String,
        val appUser: Boolean,
        val authorizedParent: List<AuthorizedParent>)
