/*
 * Models a feed post with author, image, like and comment data, made Parcelable through
 * @Parcelize. Posts order newest first by createDate, and toMap flattens one into a string-keyed
 * map whose id the caller supplies.
 */
package com.mobile.android.kidojo.models

import android.os.Parcelable
import java.util.HashMap
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Post(
    var id: String = "",
    val description: String,
    val createDate: Long,
    val profileImagePath: String,
    val profileName: String,
    var imagePath: String,
    val authorId: String,
    var likedUsers: HashMap<String, Boolean>,
    var likesCount: Long = 0,
    var commentsCount: Long = 0,
    var commentedUsers: HashMap<String, Boolean>,
    var metadata: Metadata
) : Comparable<Post>, Parcelable {


    // Newest posts sort first.
    override fun compareTo(other: Post): Int {
        // For example, if the other post is at 200 and this one at 100, the result is 1, so this
        // post sorts after the newer one.
        return if (other.createDate > createDate) 1
        else if (other.createDate < createDate) -1
        else 0
    }

    fun toMap(key: String): Map<String, Any> {
        return HashMap<String, Any>().apply {
            // The id entry takes the key argument rather than the id property, so a post can be
            // mapped before its id is assigned.
            put("id", key)
            put("description", description)
            put("createdDate", createDate)
            put("profileImagePath", profileImagePath)
            put("profileName", profileName)
            put("imagePath", imagePath)
            put("likedUsers", likedUsers)
            put("commentedUsers", commentedUsers)
            put("authorId", authorId)
            put("likesCount", likesCount)
            put("commentsCount", commentsCount)
            put("metadata", metadata)
        }
    }

}
