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

    /** The account the picker offers on the next sign-in; by default the seed parent who still has to register. */
    var nextEmail = "olivia.parent@example.com"
    var nextDisplayName = "Olivia Brown"

    internal const val EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.account"
    internal const val PREFS = "google_sign_in_stub"

    /**
     * The options are ignored here, while the real GoogleSignIn builds the client from them.
     */
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext)

    /**
     * Reads the picker's result. The Task is already complete: a cancelled or empty result fails
     * with ApiException, as the caller expects.
     */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        // A missing result fails with CommonStatusCodes.CANCELED here, whereas the real sign-in
        // reports a user's cancel as GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        if (data == null) return Tasks.forException(ApiException(Status.RESULT_CANCELED))
        val idToken = data.getStringExtra(EXTRA_ACCOUNT)
            ?: return Tasks.forException(
                ApiException(Status(CommonStatusCodes.INTERNAL_ERROR, "No account in the result"))
            )
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }

    /** The account of the last successful pick, kept until the client signs out. */
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("account", null)
            ?.let { GoogleSignInAccount(it) }

    internal fun remember(context: Context, account: GoogleSignInAccount?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("account", account?.idToken).apply()
    }

    internal fun resultIntent(account: GoogleSignInAccount) =
        Intent().putExtra(EXTRA_ACCOUNT, account.idToken)
}
