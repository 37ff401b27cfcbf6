/*
 * Student record; only the nullable profile image URL can be reassigned after construction.
 */
package com.mobile.android.kidojo.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Generates the Parcelable implementation from the constructor properties.
 */
@Parcelize
data class Student(
    val studentId: String,
    val parentId: String,
    val firstName: String,
    val lastName: String,
    val gender: String,
    val schoolId: String,
    val dateOfBirth: String,
    val section: String,
    var profileImageUrl: String?
): Parcelable
