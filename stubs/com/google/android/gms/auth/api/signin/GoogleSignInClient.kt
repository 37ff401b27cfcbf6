// Stand-in for Google Sign-In's GoogleSignInClient: the sign-in intent opens AccountPickerActivity.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val context: Context) {

    /** Opens the account picker; its result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    val signInIntent: Intent
        get() = Intent(context, AccountPickerActivity::class.java)

    /** Forgets the last signed-in account. */
    fun signOut(): Task<Void> {
        GoogleSignIn.remember(context, null)
        // Completes at once here; the real sign-out finishes asynchronously.
        return Tasks.forResult(null)
    }
}
