/*
 * Delete callback that reports only success or failure, with no data.
 */
package com.mobile.android.kidojo.util

interface DeleteListner {
    fun onSuccess()
    fun onFailure()
}
