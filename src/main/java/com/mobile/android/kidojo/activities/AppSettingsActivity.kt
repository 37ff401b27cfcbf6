/*
 * Shows the app's settings screen. It has a privacy-policy link that opens in a viewing app, a
 * rate-us link and a fixed version label. The home button in the action bar behaves like the back
 * button.
 */
package com.mobile.android.kidojo.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.mobile.android.kidojo.R

fun Context.appSettingsIntent(): Intent {
    return Intent(this, AppSettingsActivity::class.java)
}

class AppSettingsActivity: BaseActivity(){


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_settings)
        val actionBar = supportActionBar
        // supportActionBar is null when the theme has no action bar, so the up button and title
        // are only set when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Settings"
        }

        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy/"))
                startActivity(intent)
            }

        })

        findViewById<TextView>(R.id.rateUs).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                try {
                    // The market: URI only resolves when a store app is installed. Otherwise
                    // startActivity throws ActivityNotFoundException and the catch opens the
                    // store's web page in a browser instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mobile.android.kidojo")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mobile.android.kidojo")))
                }
            }

        })

        val versionName = findViewById<TextView>(R.id.version)
        versionName.text = "Version 1.0.3-prod"
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId

        return when (itemId) {
            android.R.id.home -> {
                // Up acts as back, so this screen returns to whichever screen launched it.
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


}
