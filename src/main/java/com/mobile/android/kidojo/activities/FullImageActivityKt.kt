package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent

/**
 * This key must match the one FullImageActivity reads.
 */
fun Context.fullImageIntent(path:String?) = Intent(this, FullImageActivity::class.java).run {
    putExtra("storageReference", path)
    this
}
