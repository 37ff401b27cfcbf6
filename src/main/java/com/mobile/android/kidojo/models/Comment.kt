/*
 * Holds one comment on a post and sorts by creation time, earliest first. It also flattens itself
 * into a string-keyed map for storage.
 */
package com.mobile.android.kidojo.models

data class Comment(
    var id: String = "",
    val postId: String,
    val description: String,
    val createDate: Long,
    val authorId: String
) :
    Comparable<Comment> {
    override operator fun compareTo(other: Comment): Int {
        if (other.createDate < createDate) return 1
        return if (other.createDate > createDate) -1 else 0
    }

    /**
     * The "id" entry takes the passed key, not the id field, and the date goes under the key
     * "createdDate".
     */
    fun toMap(key: String): Map<String, Any> {
        return HashMap<String, Any>().apply {
            put("id", key)
            put("postId", postId)
            put("description", description)
            put("createdDate", createDate)
            put("authorId", authorId)
        }
    }

}
