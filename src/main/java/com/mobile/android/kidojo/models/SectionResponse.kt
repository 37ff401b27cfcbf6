package com.mobile.android.kidojo.models

// Holds one section together with the responses of its students
data class SectionResponse (
    val studentResponses: List<StudentResponses>,
    val section: String
)
