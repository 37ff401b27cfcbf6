/*
 * Delivers a loaded Profile, or a failure without an error object.
 */
package com.mobile.android.kidojo.util

import com.mobile.android.kidojo.models.Profile

interface ProfileListener {
    fun onSuccess(profile: Profile)
    fun onFailure()
}
