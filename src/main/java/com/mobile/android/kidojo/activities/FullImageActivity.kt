/*
 * Shows one image full-screen from the URI string passed as the "storageReference" extra. Glide
 * loads it as a bitmap with a spinning placeholder. On success Palette picks the image's dark
 * muted color and tints the action bar and the layout background with it; on failure a toast is
 * shown and the screen closes. The action bar overlays the image, and its close icon finishes the
 * activity.
 */
package com.mobile.android.kidojo.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.glide.GlideApp
import kotlinx.android.synthetic.main.activity_full_image.*

class FullImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature has to run before setContentView; the overlay lets the image sit beneath
        // the action bar.
        window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        setContentView(R.layout.activity_full_image)
        // An empty title leaves only the close icon in the bar.
        title = ""
        val actionBar = supportActionBar
        actionBar.let {
            it?.setDisplayHomeAsUpEnabled(true)
            it?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
            // Zero elevation removes the bar's shadow so it blends with the tinted background.
            it?.elevation = 0.0f
        }
        val storageReference = intent.getStringExtra("storageReference")
        Log.d("FullImageActivity", storageReference)
        val circularProgressDrawable = CircularProgressDrawable(this)
        circularProgressDrawable.strokeWidth = 5f
        circularProgressDrawable.centerRadius = 30f
        // The drawable is started here so it spins as the placeholder while the image loads.
        circularProgressDrawable.start()


        // asBitmap makes the listener receive a Bitmap that Palette can read;
        // DiskCacheStrategy.ALL caches both the source data and the decoded result.
        GlideApp.with(this).
                asBitmap().
                load(Uri.parse(storageReference)).
                placeholder(circularProgressDrawable).
                diskCacheStrategy(DiskCacheStrategy.ALL).
                listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        resource?.let {
                            // getDarkMutedColor falls back to Color.BLACK when the palette has no
                            // such swatch.
                            val color = Palette.from(it).generate().getDarkMutedColor(Color.BLACK)
                            actionBar?.setBackgroundDrawable(ColorDrawable(color))
                            findViewById<ConstraintLayout>(R.id.fullImageLayout).setBackgroundColor(color)
                        }
                        // Returning false lets Glide still place the bitmap into fullImage.
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        Toast.makeText(applicationContext,"Failed to load Image",Toast.LENGTH_SHORT).show()
                        // The screen closes right after the toast, so no error state stays on
                        // screen.
                        finish()
                        return false
                    }

                }).
                into(fullImage)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/**
 * The path may be null; it is stored as is under the key onCreate reads.
 */
fun Context.fullImageIntent(path:String?) = Intent(this, FullImageActivity::class.java).run {
    putExtra("storageReference", path)
    this
}
