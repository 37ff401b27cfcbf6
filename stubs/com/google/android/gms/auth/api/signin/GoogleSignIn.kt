// Stand-in for Google Sign-In's GoogleSignIn entry point (no Google servers here): accounts come from AccountPickerActivity.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {

    /**
     * The account the picker offers on the next sign-in. A run or test sets these; the defaults
     * come from the system properties kidojo.google.email and kidojo.google.name.
     */
    @JvmStatic
    var nextEmail: String = System.getProperty("kidojo.google.email", "parent1@example.com")
    @JvmStatic
    var nextDisplayName: String = System.getProperty("kidojo.google.name", "Parent One")

    internal const val EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.account"
    internal const val PREFS = "google_sign_in_stub"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) =
        GoogleSignInClient(context.applicationContext, options)

    /**
     * Reads the picker's result. The Task is already complete: a cancelled or empty result fails
     * with ApiException, as the caller expects.
     */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        val json = data.getStringExtra(EXTRA_ACCOUNT)
            ?: return Tasks.forException(
                ApiException(Status(CommonStatusCodes.INTERNAL_ERROR, "No account in the result"))
            )
        return Tasks.forResult(GoogleSignInAccount.fromJson(json))
    }

    /** The account of the last successful pick, kept until the client signs out. */
    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null)
            ?.let { GoogleSignInAccount.fromJson(it) }

    internal fun remember(context: Context, account: GoogleSignInAccount?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("account", account?.toJson()).apply()
    }

    internal fun resultIntent(account: GoogleSignInAccount) =
        Intent().putExtra(EXTRA_ACCOUNT, account.toJson())
}
