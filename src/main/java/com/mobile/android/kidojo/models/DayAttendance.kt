/*
 * One day's attendance record, with every field held as a string.
 */
package com.mobile.android.kidojo.models

data class DayAttendance(
        var checkIn: String,
        var checkOut: String,
        val checkInTime: String,
        val checkOutTime: String,
        var absent: String
)
