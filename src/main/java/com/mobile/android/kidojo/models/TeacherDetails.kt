/*
 * Bundles a teacher's school, section and students into one value that can be passed as a
 * Parcelable.
 */
package com.mobile.android.kidojo.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parceling code from the constructor properties.
 */
@Parcelize
data class TeacherDetails(val schoolId : String,
                          val section : String,
                          val teacherId : String,
                          val studentList : List<Student>) : Parcelable
