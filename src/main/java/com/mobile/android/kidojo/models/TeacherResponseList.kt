/*
 * Pairs one teacherId with its SectionResponse list as an immutable data class.
 */
package com.mobile.android.kidojo.models

data class TeacherResponseList(
        val teacherId: String,
        val sectionResponse: List<SectionResponse>)
