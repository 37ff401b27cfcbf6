/*
 * Request body carrying a parent's email, first and last names, and gender.
 */
package com.mobile.android.kidojo.models

data class ParentProfileUpdateRequest (
    val emailAddress: String,
    val firstName: String,
    val lastName: String,
    val gender: String
){

}
