/*
 * Enumerates the three profile kinds; no constant carries extra data.
 */
package com.mobile.android.kidojo.models

enum class ProfileType{
    PARENT,
    TEACHER,
    USER
}
