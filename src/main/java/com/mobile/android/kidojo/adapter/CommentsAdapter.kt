/*
 * Shows comments in a RecyclerView, with each row's author name and avatar filled in
 * asynchronously. Binding sets the comment text at once, clears the name, tags the name view with
 * the author id and asks the database helper for that author's profile. The listener built for
 * that request checks the tag before touching the row, so a late reply cannot overwrite a row that
 * now shows another author. On success the name is upper-cased and the avatar is loaded with Glide
 * from storage; on failure a default icon is shown instead.
 */
package com.mobile.android.kidojo.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.signature.MediaStoreSignature
import com.mobile.android.kidojo.FirebaseDatabaseHelper
import com.mobile.android.kidojo.R
import com.mobile.android.kidojo.glide.GlideApp
import com.mobile.android.kidojo.models.Comment
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.util.ProfileListener
import com.mobile.android.kidojo.util.UtilFunctions

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Both profile callbacks dereference context with !!, so it must be non-null whenever a profile
 * reply arrives.
 */
class CommentsAdapter(
    val context: Context?,
    var comments: MutableList<Comment> = mutableListOf(),
    private val firebaseDatabaseHelper: FirebaseDatabaseHelper,
    val authorId: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Looks up the three views of comments_recycle_view once per holder, so binding does not
     * search the layout again.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var avatarImage: ImageView = itemView.findViewById(R.id.userImage)
        var authorName: TextView = itemView.findViewById(R.id.name)
        var comment: TextView = itemView.findViewById(R.id.comment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.comments_recycle_view, parent, false)
        return Holder(
            view
        )
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Holder) {
            val comment = comments[position]
            Log.d("Comments Adapter", comment.description)
            // A profile lookup runs on every bind, and only its callbacks set the name and avatar,
            // if the holder still shows this author.
            holder.authorName.text = ""
            // The tag marks which author this holder currently shows. For example, a row bound for
            // author A and then rebound for B before A's reply arrives has tag B, so A's callback
            // returns without changing it.
            holder.authorName.tag = comment.authorId
            firebaseDatabaseHelper.getUserProfile(comment.authorId, createProfileListener(holder, comment.authorId))
            holder.comment.text = comment.description
        }
    }

    private fun createProfileListener(holder: Holder, authorId: String): ProfileListener {
        return object : ProfileListener {
            override fun onSuccess(profile: Profile) {
                if (holder.authorName.tag != authorId) return
                holder.authorName.text = UtilFunctions.convertToUppercase(profile.name)
                // Displaying profile image with Glide Image Load Library
                val imageUrl = firebaseDatabaseHelper.storageReference.child("profileImages/${profile.profileId}")
                GlideApp.with(context!!)
                    .load(imageUrl)
                    .signature(MediaStoreSignature("", profile.createDate, 0))
                    .circleCrop()
                    .placeholder(R.drawable.ic_account_circle_black_24dp)
                    .into(holder.avatarImage)
            }

            /**
             * Clears the name and shows the default icon, so the row keeps no earlier author's
             * details.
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
     * Formats epoch milliseconds as day, short month name, year and 12-hour time with AM/PM, using
     * the default locale and time zone.
     */
    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd MMM yyyy hh:mm a")
        return format.format(date)
    }
}
