/*
 * Holds the signed-in user's session in memory: both profile objects, the auth token, posts and
 * three activity lists, all as public vars that any caller can replace. clearSession resets every
 * field to null or an empty collection.
 */
package com.mobile.android.kidojo.session

import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.models.UserProfileResponse

class SessionManager {
    var userProfile: UserProfileResponse? = null
    var profile: Profile? = null
    var posts: Set<Post> = mutableSetOf()
    var authToken: String? = null
    var assignments: List<Activity> = mutableListOf()
    var events: List<Activity> = mutableListOf()
    var notices: List<Activity> = mutableListOf()

    fun clearSession() {
        userProfile = null
        profile = null
        posts = emptySet()
        authToken = null
        assignments = emptyList()
        events = emptyList()
        notices = emptyList()
        posts = emptySet()
    }
}
