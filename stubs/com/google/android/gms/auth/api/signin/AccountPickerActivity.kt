// Stand-in for the Google account chooser: one button for the account set in GoogleSignIn.nextEmail, and Cancel.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import java.io.File
import java.util.UUID

/**
 * Tapping the account (id android.R.id.button1) returns RESULT_OK with it; Cancel
 * (android.R.id.button2) or Back returns RESULT_CANCELED with no data.
 */
class AccountPickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = GoogleSignIn.nextEmail
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(Button(this).apply {
            id = android.R.id.button1
            text = "${GoogleSignIn.nextDisplayName}\n$email"
            setOnClickListener { pick(email, GoogleSignIn.nextDisplayName) }
        })
        layout.addView(Button(this).apply {
            id = android.R.id.button2
            text = "Cancel"
            setOnClickListener { finish() }
        })
        setContentView(layout)
    }

    private fun pick(email: String, displayName: String) {
        // The real account's photo URL points to Google's servers; here it is a file URI in the
        // app cache.
        val account = GoogleSignInAccount(GoogleSignInAccount.idTokenOf(email, displayName, writePhoto(email)))
        GoogleSignIn.remember(this, account)
        setResult(RESULT_OK, GoogleSignIn.resultIntent(account))
        finish()
    }

    /** The account photo: a solid square whose colour follows the email, saved as a PNG. */
    private fun writePhoto(email: String): Uri {
        val file = File(cacheDir, "google_account_${UUID.nameUUIDFromBytes(email.toByteArray())}.png")
        val hue = (email.hashCode() and 0x7fffffff) % 360
        val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.6f, 0.8f)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}
