/*
 * Attendance actions, each carrying a lowercase status text in its status property.
 */
package com.mobile.android.kidojo.models

enum class AttendanceAction(var status: String){
    CHECKIN("check-in"),
    CHECKOUT("check-out"),
    ABSENT("absent")
}
