/*
 * The callback createActivity reports to: the saved Activity, or a failure with no detail.
 */
package com.mobile.android.kidojo.util

import com.mobile.android.kidojo.models.Activity

interface ActionListner {
    fun onSuccess(activity: Activity)
    fun onFailure()
}
