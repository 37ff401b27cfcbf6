// Stand-in for Play services' GoogleApiAvailability: no Play services app here, so the answer is a setting.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    /** ConnectionResult.SUCCESS unless a run or test sets another code in [availability]. */
    fun isGooglePlayServicesAvailable(context: Context): Int = availability

    /**
     * Any code but SUCCESS counts as resolvable here; Play services treats only some codes, such
     * as SERVICE_MISSING, as resolvable.
     */
    fun isUserResolvableError(errorCode: Int) = errorCode != ConnectionResult.SUCCESS

    /** A plain dialog naming the problem; there is nothing to install here. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog =
        AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("Google Play services are not available (code $errorCode).")
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private val instance = GoogleApiAvailability()

        var availability = ConnectionResult.SUCCESS

        fun getInstance() = instance
    }
}
