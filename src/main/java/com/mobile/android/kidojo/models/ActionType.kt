/*
 * Activity kinds, made parcelable so Android components can pass them.
 */
package com.mobile.android.kidojo.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
enum class ActionType : Parcelable{
    ATTENDANCE, PHOTO, FOOD, LEARNING, NOTES, NAP, POTTY, ASSIGNMENT, NOTICE, EVENT
}
