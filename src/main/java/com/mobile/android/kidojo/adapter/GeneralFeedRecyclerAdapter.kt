/*
 * Shows a feed of Post objects as card rows in a RecyclerView and turns taps on each row into
 * server updates and screen launches. onBindViewHolder fills a Holder from the post at its
 * position, asks FirebaseDatabaseHelper for the author's profile, loads link-preview and media
 * images with Glide, and sets the click listeners. A like tap changes the Post in place and sends
 * it with updatePost; the row is redrawn on success, or after the change is undone on failure. A
 * comment tap opens the comments screen and listens on RxBus for the updated Post, using one
 * Disposable field for all rows. clear and addAll change the backing list and redraw every row.
 */
package com.mobile.android.kidojo.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.MediaStoreSignature
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mobile.android.kidojo.FirebaseDatabaseHelper
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.activities.NewPostActivity
import com.mobile.android.kidojo.activities.fullImageIntent
import com.mobile.android.kidojo.activities.getCommentsIntent
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.session.SessionManager
import com.mobile.android.kidojo.util.DeleteListner
import com.mobile.android.kidojo.util.ProfileListener
import com.mobile.android.kidojo.util.RxBus
import com.mobile.android.kidojo.util.UtilFunctions
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

/**
 * activity is used only to build the delete dialog, and context is used for images, toasts and
 * screen launches. postList is the caller's own list object, so clear and addAll change that list
 * too. isFromMyPosts decides whether each row shows a delete button.
 */
class GeneralFeedRecyclerAdapter(
    var activity: AppCompatActivity?,
    val context: Context?,
    private var postList: MutableList<Post>?,
    val sessionManager: SessionManager,
    private val firebaseDatabaseHelper: FirebaseDatabaseHelper,
    private val isFromMyPosts: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the RxBus subscription from the most recent comment tap in any row. It is lateinit, so
     * each tap handler checks isInitialized before disposing of it.
     */
    private lateinit var disposable: Disposable

    /**
     * inflate item layout and return holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The row is inflated with its parent but not attached (attachToRoot false), so it takes
        // the RecyclerView's layout params and the RecyclerView adds it itself. viewType is
        // ignored, so every row is a Holder.
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.general_feed_list, parent, false)
        return Holder(listItem)
    }

    override fun getItemCount(): Int {

        // A null list and an empty list both give zero rows, so RecyclerView asks for no position
        // to be bound in either case.
        return if (postList == null || postList!!.isEmpty()) {
            0
        } else {
            postList!!.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (postList == null || postList!!.isEmpty()) {
            return
        }
        val post = postList!![position]
        Log.d("General Feed", post.toString())
        // onCreateViewHolder only returns Holder, so this check passes for every row this adapter
        // creates.
        if (holder is Holder) {

            if (context != null) {
                // The author name and avatar arrive asynchronously and are written into this
                // holder when the profile lookup finishes, if the holder still shows this author.
                holder.authorName.text = ""
                // The tag records which author this holder is waiting for. createProfileListener
                // compares it when the reply comes in, so a recycled holder that has since been
                // bound to another author ignores the late answer.
                holder.authorName.tag = post.authorId
                firebaseDatabaseHelper.getUserProfile(post.authorId, createProfileListener(holder, post.authorId))
            }
            // createDate is treated as epoch milliseconds, because java.util.Date takes that unit.
            holder.createDateText.text = convertLongToTime(post.createDate)

            holder.like.isEnabled = true
            holder.description.text = post.description
            // A metadata image that is non-null and non-empty turns the row into a link preview:
            // the plain description is hidden and the card shows the metadata title and image. A
            // null or empty image falls back to the plain description text.
            if (post.metadata.image != null) {
                if (post.metadata.image?.isNotEmpty() == true) {
                    holder.description.visibility = View.GONE
                    holder.linkPreview.visibility = View.VISIBLE
                    holder.linkDescription.text = post.metadata.title

                    // The spinning drawable is Glide's placeholder until the image arrives.
                    // Without start() it would not animate.
                    val progressDrawable = CircularProgressDrawable(context!!)
                    progressDrawable.strokeWidth = 5f
                    progressDrawable.centerRadius = 30f
                    progressDrawable.start()

                    GlideApp.with(context)
                        .load(post.metadata.image)
                        .thumbnail(0.5f)
                        .placeholder(progressDrawable)
                        .into(holder.linkImage)


                    // The link is taken from post.description, not from the metadata, and is
                    // opened by whichever app handles ACTION_VIEW for it.
                    holder.linkPreview.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val browserIntent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(post.description))
                            context.startActivity(browserIntent)
                        }
                    })

                } else {
                    holder.linkPreview.visibility = View.GONE
                    holder.description.visibility = View.VISIBLE
                }
            } else {
                holder.linkPreview.visibility = View.GONE
                holder.description.visibility = View.VISIBLE
            }

            // The counts come from the Post as it is held in memory, so the changes made by the
            // like handlers show up once notifyItemChanged rebinds the row.
            holder.likesCount.text = post.likesCount.toString() + " likes"
            holder.commentsCount.text = post.commentsCount.toString() + " comments"

            // Media images are stored under images/<post id>. The reference is built for every
            // post but only used when imagePath is not empty.
            val imageStorageReference =
                firebaseDatabaseHelper.storageReference.child("images/" + post.id)
            if (context != null && post.imagePath.isNotEmpty()) {
                holder.mediaImage.visibility = View.VISIBLE
                val progressDrawable = CircularProgressDrawable(context)
                progressDrawable.strokeWidth = 5f
                progressDrawable.centerRadius = 30f
                progressDrawable.start()

                // Glide loads the storage reference itself. DiskCacheStrategy.ALL keeps both the
                // source data and the resized result on disk.
                GlideApp.with(context)
                    .load(imageStorageReference)
                    .thumbnail(0.5f)
                    .placeholder(progressDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.mediaImage)
                // The full-screen viewer is handed the reference as a string.
                holder.mediaImage.setOnClickListener {
                    context.startActivity(context.fullImageIntent(imageStorageReference.toString()))
                }
            } else {
                holder.mediaImage.visibility = View.GONE
            }

            val likedUsers: HashMap<String, Boolean> = post.likedUsers
            // The toggle starts checked only when the current profile id is a key in likedUsers.
            holder.like.isChecked = likedUsers.containsKey(sessionManager.profile?.profileId)

            // Example: with likesCount 4 and the user not in likedUsers, the count becomes 5 and
            // the user is added before the request is sent. The tap has already flipped the
            // toggle. profileId is forced non-null with !!, so this path needs a signed-in
            // profile.
            holder.like.setOnClickListener {
                // Toggle the current user's like and store it to the server.
                if (post.likedUsers.containsKey(sessionManager.profile?.profileId!!)) {
                    post.likesCount--
                    post.likedUsers.remove(sessionManager.profile?.profileId!!)
                } else {
                    post.likesCount++
                    post.likedUsers.put(sessionManager.profile?.profileId!!, true)
                }

                firebaseDatabaseHelper.updatePost(post, object : NewPostActivity.NewPostListener {
                    override fun onPostSuccess(post: Post) {
                        // A payload passed to notifyItemChanged reaches the payload form of
                        // onBindViewHolder. That form is not overridden here, so it falls through
                        // to the two-argument form and the whole row is bound again from postList.
                        notifyItemChanged(position, post)
                        Log.d("Post update", "success")
                    }

                    override fun onPostFailure() {
                        Log.d("Post update", "failure")
                        // Undo the toggle above and redraw the row as it was.
                        if (post.likedUsers.remove(sessionManager.profile?.profileId!!) != null) post.likesCount--
                        else { post.likesCount++; post.likedUsers.put(sessionManager.profile?.profileId!!, true) }
                        // The undo checks whether remove found the user. In the example, 5 with
                        // the user present goes back to 4 with the user removed. Rebinding then
                        // sets the toggle from likedUsers so it matches the restored state.
                        notifyItemChanged(position, post)
                        Toast.makeText(context, "Failed to update", Toast.LENGTH_SHORT).show()
                    }
                })
            }

            // The like button grows from 70% to full size, pivoted at 70% of its own width and
            // height, and bounces over 500 ms. A new animation object is made on each bind.
            val scaleAnimation =
                ScaleAnimation(
                    0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF, 0.7f,
                    Animation.RELATIVE_TO_SELF, 0.7f
                )
            scaleAnimation.duration = 500
            scaleAnimation.interpolator = BounceInterpolator()

            // isChecked is set above while the listener from this holder's previous bind is still
            // attached. So rebinding a row whose like state has changed also plays the pop
            // animation.
            holder.like.setOnCheckedChangeListener(object :
                View.OnClickListener, CompoundButton.OnCheckedChangeListener {
                override fun onClick(view: View?) {

                }

                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    button?.startAnimation(scaleAnimation)
                }

            })

            // A tap on the count does the same as a tap on the toggle. toggle() flips the button
            // by hand, and then the same change, request and undo follow.
            holder.likesCount.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    holder.like.toggle()

                    if (post.likedUsers.containsKey(sessionManager.profile?.profileId!!)) {
                        post.likesCount--
                        post.likedUsers.remove(sessionManager.profile?.profileId!!)
                    } else {
                        post.likesCount++
                        post.likedUsers.put(sessionManager.profile?.profileId!!, true)
                    }

                    firebaseDatabaseHelper.updatePost(post, object : NewPostActivity.NewPostListener {
                        override fun onPostSuccess(post: Post) {
                            notifyItemChanged(position, post)
                            Log.d("Post update", "success")
                        }

                        override fun onPostFailure() {
                            Log.d("Post update", "failure")
                            // Undo the toggle above and redraw the row as it was.
                            if (post.likedUsers.remove(sessionManager.profile?.profileId!!) != null) post.likesCount--
                            else { post.likesCount++; post.likedUsers.put(sessionManager.profile?.profileId!!, true) }
                            notifyItemChanged(position, post)
                            Toast.makeText(context, "Failed to update", Toast.LENGTH_SHORT).show()
                        }
                    })

                }

            })

            // A filled bubble marks posts the current profile has commented on. Every other post
            // gets the white bubble.
            val commentedUsers: HashMap<String, Boolean> = post.commentedUsers
            holder.comment.background =
                if (commentedUsers.containsKey(sessionManager.profile?.profileId))
                    context?.getDrawable(R.drawable.ic_comment_black_oval_bubble_shape) else context?.getDrawable(
                    R.drawable.ic_comment_white_oval_bubble
                )

            // The comments screen is given the whole post as well as its id.
            holder.comment.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    context?.apply {
                        startActivity(
                            getCommentsIntent(
                                postId = post.id,
                                post = post
                            )
                        )
                    }
                    // Listens on RxBus for Post events sent back from the comments screen. Only a
                    // Post with this row's id updates the comment count and commenter map. Each
                    // tap replaces the stored subscription, and ends the one before.
                    if (::disposable.isInitialized) disposable.dispose()
                    disposable = RxBus.subscribe(object : Consumer<Any> {
                        override fun accept(t: Any?) {
                            if (t is Post) {
                                Log.d("Comments count", ":" + t.commentsCount)
                                if (post.id == t.id) {
                                    // The post updated here is the object captured at bind time,
                                    // which is the same object held in postList, so the row
                                    // redraws with the new values.
                                    post.commentsCount = t.commentsCount
                                    post.commentedUsers = t.commentedUsers
                                    notifyItemChanged(position, post)
                                }
                            }
                        }
                    })
                }

            })

            // This does the same as tapping the bubble and shares the same disposable. A later tap
            // in either place, on any row, ends the earlier subscription.
            holder.commentsCount.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    context?.apply {
                        startActivity(
                            getCommentsIntent(
                                postId = post.id,
                                post = post
                            )
                        )
                    }
                    if (::disposable.isInitialized) disposable.dispose()
                    disposable = RxBus.subscribe(object : Consumer<Any> {
                        override fun accept(t: Any?) {
                            if (t is Post) {
                                Log.d("Comments count", ":" + t.commentsCount)
                                if (post.id == t.id) {
                                    post.commentsCount = t.commentsCount
                                    post.commentedUsers = t.commentedUsers
                                    notifyItemChanged(position, post)
                                }
                            }
                        }
                    })
                }
            })

            // On other feeds the button is hidden. A listener from an earlier bind stays set on
            // it, but a GONE view cannot be tapped.
            if (isFromMyPosts) {
                holder.delete.visibility = View.VISIBLE
                holder.delete.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {

                        deletePost(id = post.id)
                    }
                })
            } else {
                holder.delete.visibility = View.GONE
            }

        }
    }


    /**
     * Asks for confirmation in a dialog that back presses and outside taps cannot close; only Yes
     * calls deletePost on the helper. This method does not remove the post from postList or notify
     * the adapter.
     */
    private fun deletePost(id: String) {

        // The dialog is built on activity, not context. context is used only for the toasts.
        MaterialAlertDialogBuilder(activity, R.style.AlertDialogTheme)
            .setTitle(
                "Are you sure you want to delete this Post?"
            )
            .setPositiveButton(
                "Yes"
            ) { dialogInterface, i ->

                firebaseDatabaseHelper.deletePost(
                    id = id,
                    object : DeleteListner {
                        override fun onSuccess() {

                            Toast.makeText(
                                context,
                                "Post deleted successfully.",
                                Toast.LENGTH_SHORT
                            ).show()

                            dialogInterface?.dismiss()

                        }

                        override fun onFailure() {

                            Toast.makeText(
                                context,
                                "Failed to delete Post.",
                                Toast.LENGTH_SHORT
                            ).show()

                            dialogInterface?.dismiss()
                        }

                    }
                )

            }
            .setNegativeButton(
                "No"
            ) { dialogInterface, i ->

                dialogInterface?.dismiss()

            }
            .setCancelable(false).show()

    }


    /**
     * Returns a callback tied to one holder and one author. Both branches drop the reply if a
     * later bind has set the holder's tag to a different author.
     */
    private fun createProfileListener(holder: Holder, authorId: String): ProfileListener {
        return object : ProfileListener {
            override fun onSuccess(profile: Profile) {
                if (holder.authorName.tag != authorId) return
                holder.authorName.text = UtilFunctions.convertToUppercase(profile.name)
                Log.d("profile retrieved..", profile.name + " : " + profile.photoUrl)
                // Avatars are read from profileImages/<profile id>. The signature adds
                // profile.createDate to Glide's cache key, so a different createDate loads the
                // image again instead of reusing the cached one.
                val storageRef =
                    firebaseDatabaseHelper.storageReference.child("profileImages/" + profile.profileId)
                GlideApp.with(context!!)
                    .load(storageRef)
                    .signature(MediaStoreSignature("", profile.createDate, 0))
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(holder.avatarImage)
            }

            /**
             * A failed lookup clears the name and shows the default account icon, so a recycled
             * holder does not keep the previous author's avatar.
             */
            override fun onFailure() {
                if (holder.authorName.tag != authorId) return
                holder.authorName.text = ""

                GlideApp.with(context!!)
                    .load(R.drawable.ic_account_circle_black_24dp)
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(holder.avatarImage)
            }

        }
    }

    /**
     * Formats as two-digit day, short month name, four-digit year and 12-hour time with an AM/PM
     * marker, using the device's default locale and time zone.
     */
    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault())
        return format.format(date)
    }

    /**
     * Fetches a page and works out a title, a description and an og:image, but only logs them;
     * nothing is returned or stored. Any url without the substring http is skipped. Each call
     * starts its own coroutine on the IO dispatcher in a new scope.
     */
    fun getMetaData(url: String) {
        if (!url.contains("http")) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {

            try {

                val document = Jsoup.connect(url).get()
                document.getElementsByTag("meta")

                // The title falls back from og:title to the page's title element.
                var title = document.select("meta[property=og:title]").attr("content")
                if (title == null || title.isEmpty()) {
                    title = document.title()
                }

                // The description is tried in this order: name=description, then name=Description,
                // then og:description. If none is found it ends as an empty string.
                var details = document.select("meta[name=description]").attr("content")
                if (details.isEmpty()) {
                    details = document.select("meta[name=Description]").attr("content")
                }
                if (details.isEmpty()) {
                    details = document.select("meta[property=og:description]")
                        .attr("content")
                }
                if (details.isEmpty()) {
                    details = ""
                }

                val img = document.select("meta[property=og:image]")
                if (img.isNotEmpty()) {

                    Log.d("General Feed", img.attr("content"))

                }
                Log.d("General Feed", title)
                Log.d("General Feed", details)

            } catch (e: Exception) {

                // Network and parse failures are logged and swallowed, so the caller sees the same
                // result either way.
                Log.d("GeneralFeedAdapter", "exception during Jsoup connect")
            }
        }

    }

    /**
     * Does nothing to a null list but still redraws every row.
     */
    fun clear() {
        postList?.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the caller's list, or skips it when the list is null, and then redraws every row.
     */
    fun addAll(posts: List<Post>) {
        postList?.addAll(posts)
        notifyDataSetChanged()
    }

    /**
     * Looks up each view once per inflated row, so binding never calls findViewById. Each id must
     * exist in general_feed_list, because every field has a non-null type.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var avatarImage: ImageView = itemView.findViewById(R.id.avatar_image);
        var authorName: TextView = itemView.findViewById(R.id.authorName);
        var createDateText: TextView = itemView.findViewById(R.id.createdDate);
        var mediaImage: ImageView = itemView.findViewById(R.id.media_image);
        var like: ToggleButton = itemView.findViewById(R.id.like);
        var likesCount: TextView = itemView.findViewById(R.id.likesCount);
        var comment: ImageView = itemView.findViewById(R.id.comment);
        var commentsCount: TextView = itemView.findViewById(R.id.commentsCount);
        var description: TextView = itemView.findViewById(R.id.description);
        var linkPreview: CardView = itemView.findViewById(R.id.linkPreview);
        var linkImage: ImageView = itemView.findViewById(R.id.imageView);
        var linkDescription: TextView = itemView.findViewById(R.id.details);
        var delete: ImageButton = itemView.findViewById(R.id.delete);

    }

}
