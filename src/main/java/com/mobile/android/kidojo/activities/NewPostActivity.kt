/*
 * Composes a new post from text, an optional cropped image, or both, and sends it through the
 * database helper's createPost. The author's avatar and name come from the session, and the
 * FirebaseUser arrives as an extra built by newPostIntent. While the user types, any text
 * containing an http or https address starts a background Jsoup fetch. That fetch fills title,
 * description and image from the page's meta tags and shows a preview, and each new fetch cancels
 * the previous job. The post button reads those three fields into the post's Metadata, and the
 * crop screen's result in onActivityResult sets resultUri for the upload.
 */
package com.mobile.android.kidojo.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.signature.MediaStoreSignature
import com.google.firebase.auth.FirebaseUser
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Metadata
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.util.UtilFunctions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_new_post.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup
import android.content.Context

class NewPostActivity : BaseActivity() {
    private lateinit var firebaseUser: FirebaseUser
    private var resultUri: Uri? = null
    /**
     * The next three fields are written by getMetaData on an IO thread and read by the post
     * button. They hold whatever the latest fetch has set so far, or null if no fetch has set
     * them.
     */
    private var title : String? = null
    var description : String? = null
    var image: String? = null
    /**
     * The running link-preview fetch, kept so that a text change can cancel it before starting
     * another.
     */
    var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_post)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)
        }

        // Assigned to the lateinit field here, so it must not be read before onCreate runs.
        firebaseUser = intent.getParcelableExtra("user")
        val userProfile = graph.sessionManager.userProfile
        val storageRef =
            graph.firebaseDatabaseHelper.storageReference.child(
                "profileImages/" + graph.sessionManager.profile?.profileId
            )
        // The avatar is loaded from storage path profileImages/<profileId>. The signature uses the
        // profile's createDate, so Glide's cached image is reused only while that value is
        // unchanged. The !! on profile throws if the session has no profile.
        GlideApp.with(this)
            .load(storageRef)
            .circleCrop()
            .signature(
                MediaStoreSignature(
                    "",
                    graph.sessionManager.profile?.createDate!!,
                    0
                )
            )
            .placeholder(R.drawable.ic_account_circle_black_24dp)
            .into(imageView3)

        textView5.text =
            UtilFunctions.convertToUppercase("${userProfile?.firstName} ${userProfile?.lastName}".trim())

        button3.setOnClickListener {
            // A post needs either non-blank text or a cropped image. Without either, only a toast
            // is shown.
            if (editText2.text.isNotBlank() || resultUri != null) {
                val fullName = "${userProfile?.firstName} ${userProfile?.lastName}"
                progressBar.visibility = View.VISIBLE
                // The button stays disabled until the request fails, so it cannot be submitted
                // twice. On success the screen finishes instead.
                button3.isEnabled = false
                // The post is stamped with the current time and the session user's id (forced with
                // !!). Its Metadata comes from the last link preview, so it may hold nulls if no
                // preview ran.
                graph.firebaseDatabaseHelper.createPost(resultUri, Post(
                    "",
                    editText2.text.toString(),
                    System.currentTimeMillis(),
                    userProfile?.profileImageUrl ?: "",
                    fullName,
                    "",
                    graph.sessionManager.userProfile?.userId!!,
                    HashMap(),
                    0L,
                    0L,
                    HashMap(),
                    Metadata(title, description, image)
                ),
                    object : NewPostListener {
                        override fun onPostSuccess(post: Post) {
                            resultUri = null
                            Toast.makeText(applicationContext,
                                "Post created successfully.",
                                Toast.LENGTH_SHORT).show()
                            finish()
                        }

                        override fun onPostFailure() {
                            progressBar.visibility = View.GONE
                            button3.isEnabled = true
                            Toast.makeText(this@NewPostActivity,
                                "Fail to post.",
                                Toast.LENGTH_SHORT).show()
                            Log.d("Failure - ", "failed")
                        }

                    })
            } else
                Toast.makeText(applicationContext,
                    "Please enter description or select an image.",
                    Toast.LENGTH_SHORT).show()
        }

        editText2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                Log.d("NewPost", "afterTextChanged")
                linkPreviewLoading.visibility = View.GONE
                // Blank text cancels any pending fetch and hides both the loading message and the
                // preview.
                if(text?.trim().isNullOrBlank()) {
                    job?.cancel()
                    linkPreviewLoading.visibility = View.GONE
                    linkPreview.visibility = View.GONE
                    return
                }
                // Each text change that still contains a scheme restarts the fetch. The whole
                // trimmed text, not only the address, is passed as the URL.
                if (text!!.trim().contains("http://")|| text.trim().contains("https://")) {
                    job?.cancel()
                    linkPreviewLoading.visibility = View.VISIBLE
                    linkPreviewLoading.setText(R.string.loading_link_preview)
                    linkPreview.visibility = View.GONE
                    job = getMetaData(text.trim().toString())
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                Log.d("NewPost", "beforeTextChanged")
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("NewPost", "onTextChanged")
            }
        })

        imageButton.setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0.00f)
                .start(this)
        }
    }

    /**
     * Runs in a new IO scope not tied to the activity, and returns the Job so the caller can
     * cancel it. The title falls back from og:title to the document title. The description falls
     * back from name=description to name=Description, then to og:description, and finally to an
     * empty string.
     */
    fun getMetaData(url: String) = CoroutineScope(Dispatchers.IO).launch {
        try {
            // This is a blocking fetch with a timeout of 60 * 1000 = 60000 ms, which is why it
            // runs on Dispatchers.IO.
            val doc = Jsoup.connect(url).timeout(60 * 1000).get()
            val metaTags = doc.getElementsByTag("meta")
            // Jsoup's attr returns an empty string when no element matches, which is why the
            // fallbacks below test isNullOrEmpty.
            title = doc.select("meta[property=og:title]").attr("content")

            if(title.isNullOrEmpty())
                title = doc.title()

            description = doc.select("meta[name=description]").attr("content")

            if(description.isNullOrEmpty())
                description = doc.select("meta[name=Description]").attr("content")

            if(description.isNullOrEmpty())
                description = doc.select("meta[property=og:description]").attr("content")

            if(description.isNullOrEmpty())
                description = ""

            val imageTags = doc.select("meta[property=og:image]")

            // Without an og:image tag the preview stays hidden and shows an error, although the
            // title and description set above keep their new values.
            if(imageTags.isEmpty()) {
                // Views may only be touched on the main thread
                withContext(Dispatchers.Main) {
                    linkPreview.visibility = View.GONE
                    linkPreviewLoading.setText("Unable to load link preview.")
                }
                return@launch
            }

            // Elements.attr takes the content of the first matching tag that has one.
            image = imageTags.attr("content")
            withContext(Dispatchers.Main) {
                Log.d("General Feed", ":$image")
                Log.d("General Feed", title)
                Log.d("General Feed", description)
                linkPreviewLoading.visibility = View.GONE
                linkPreview.visibility = View.VISIBLE
                details.text = description

                // This spinner drawable is Glide's placeholder until the preview image arrives.
                val circularProgressDrawable = CircularProgressDrawable(application)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()

                GlideApp.with(application)
                    .load(this@NewPostActivity.image)
                    .placeholder(circularProgressDrawable)
                    .into(imageView)
            }
        } catch (e: Exception) {
            // Any exception from connecting or parsing swaps the loading text for an error
            // message. Fields set before the failure keep their values.
            withContext(Dispatchers.Main) {
                linkPreviewLoading.setText("Unable to load link preview.")
            }

            Log.d("GeneralFeedAdapter", "exception during Jsoup connect$e")
        }
    }

    /**
     * Handles the cropper's result only. A successful crop stores the URI for upload and replaces
     * the image button with a preview, while a crop error is just logged.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // result of cropper intent
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                resultUri = result.uri
                Log.d("Image", "image - ${result.uri.path}")
                imageButton.visibility = View.GONE
                imagePreview.visibility = View.VISIBLE
                GlideApp.with(this)
                    .load(resultUri)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(imagePreview)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("Image", "image - ${result.error.message}")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Callbacks passed to createPost. Success clears resultUri and finishes the screen, and
     * failure hides the progress bar and re-enables the post button.
     */
    interface NewPostListener {
        fun onPostSuccess(post: Post)

        fun onPostFailure()
    }
}

/**
 * The "user" extra here is what onCreate reads into firebaseUser.
 */
fun Context.newPostIntent(user: FirebaseUser) = Intent(this, NewPostActivity::class.java).apply {
    putExtra("user", user)
}
