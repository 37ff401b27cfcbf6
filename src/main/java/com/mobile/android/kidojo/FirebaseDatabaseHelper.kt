/*
 * Wraps Firebase Realtime Database and Cloud Storage for the app's posts, profiles, activities and
 * comments, and reports results through listener callbacks instead of return values. Writes use
 * push-generated keys with updateChildren or setValue. When a record has an image, the image is
 * uploaded to Storage first, its download URL is fetched and stored on the record, and only then
 * is the database written. Reads attach value listeners to size-limited queries, turn the raw
 * snapshot maps into model objects with hand-written parsers, and sort them. The companion's init
 * must run once before any other call, and the activity parser also fills the session's
 * assignment, event and notice lists that three getters later return.
 */
package com.mobile.android.kidojo

import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.mobile.android.kidojo.activities.CommentsActivity
import com.mobile.android.kidojo.activities.NewPostActivity
import com.mobile.android.kidojo.common.SaveImageListener
import com.mobile.android.kidojo.fragments.ActivitiesFragment
import com.mobile.android.kidojo.fragments.FirstFragment
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Comment
import com.mobile.android.kidojo.models.Metadata
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.session.SessionManager
import com.mobile.android.kidojo.util.ActionListner
import com.mobile.android.kidojo.util.DeleteListner
import com.mobile.android.kidojo.util.ProfileListener
import java.util.UUID

/**
 * The session manager is the shared in-memory store. Successful profile writes, the post feed and
 * the activity parser write into it, and the assignment, event and notice getters read from it.
 */
class FirebaseDatabaseHelper(val sessionManager: SessionManager) {
    /**
     * These instances are shared by every helper object, so init only needs to run once per
     * process.
     */
    companion object {

        /**
         * This is lateinit, so any method that touches the database before init has run throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var firebaseDatabase: FirebaseDatabase
        private lateinit var firebaseStorage: FirebaseStorage
        /**
         * Call this once, before anything else uses the database. Firebase only accepts
         * setPersistenceEnabled before the database instance is first used, and persistence is
         * what lets the keepSynced queries below serve cached data while offline.
         */
        fun init() {
            firebaseDatabase = FirebaseDatabase.getInstance()
            firebaseDatabase.setPersistenceEnabled(true)
            firebaseStorage = FirebaseStorage.getInstance()
        }

        /**
         * This is the SharedPreferences key under which getDeviceId stores the generated device
         * UUID.
         */
        const val PREF_DEVICE_ID_KEY = "key_deviceId"
    }

    /**
     * A new reference is resolved from the bucket URL on every access, so each upload or delete
     * starts from the bucket root. It depends on init having set firebaseStorage.
     */
    val storageReference: StorageReference
        get() = firebaseStorage.getReferenceFromUrl("gs://your-project-id.appspot.com")

    /**
     * push().key only generates a time-ordered unique key on the client; nothing is written under
     * posts until updateChildren runs. The same key names the database node and, when there is an
     * image, the Storage object images/<key>.
     */
    fun createPost(imageUri: Uri?, post: Post, listener: NewPostActivity.NewPostListener) {
        // Create new post at /posts/$postKey
        val key = firebaseDatabase.reference.child("posts").push().key
        // If no key is produced, the method returns without calling either listener callback.
        if (key != null) {
            // Using a multi-path map with updateChildren writes the whole post node in one call.
            // More paths could be added here and they would be written atomically with the post.
            val postValues: MutableMap<String, Any> = mutableMapOf()
            if (imageUri == null) {
                // toMap receives the key so the stored record carries its own id, which
                // parsePostsList later reads back from the "id" field.
                postValues["/posts/$key"] = post.toMap(key)

                Log.d("POST", "submitting")
                firebaseDatabase.reference.updateChildren(postValues)
                    .addOnSuccessListener {
                        Log.d("POSTINGGGG", "success")
                        listener.onPostSuccess(post)
                    }
                    .addOnFailureListener {
                        Log.d("FAILED", "failed")
                        listener.onPostFailure()
                    }
            } else {
                // it.result throws when the upload has failed, so a failed upload also fails the
                // chained task and reaches the failure listener below. In that case no database
                // write happens.
                uploadImage(imageUri, key, "images")
                    .continueWithTask { it.result.storage.downloadUrl }
                    .addOnSuccessListener { downloadUrl: Uri ->
                        Log.d("Download url", downloadUrl.toString())
                        // The download URL is set on the caller's Post object itself before the
                        // map is built, so the post passed to onPostSuccess already has the final
                        // image path.
                        post.imagePath = downloadUrl.toString()
                        Log.d("Download url12", "assigned")
                        postValues["/posts/$key"] = post.toMap(key)

                        Log.d("POST", "submitting")
                        firebaseDatabase.reference.updateChildren(postValues)
                            .addOnSuccessListener {
                                Log.d("POSTINGGGG", "success")
                                listener.onPostSuccess(post)
                            }
                            .addOnFailureListener {
                                Log.d("FAILED", "failed")
                                listener.onPostFailure()
                            }
                    }.addOnFailureListener {
                        // This covers upload failure and download-URL failure. A failure of the
                        // later database write is handled by the inner listener instead.
                        listener.onPostFailure()
                        Log.d("New Image save", it.message)

                    }
            }
        }
    }

    /**
     * This reads once rather than listening, so later changes to the profile are not delivered to
     * this listener.
     */
    fun getUserProfile(userId: String, profileListener: ProfileListener) {
        firebaseDatabase.reference.child("profiles").child(userId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    Log.d("Database", "profile failed")
                    profileListener.onFailure()
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d("get profile", "success")
                    // getValue maps the node onto Profile through Firebase's bean mapping. A
                    // missing node yields null.
                    val profile = snapshot.getValue(Profile::class.java)
                    if (profile != null) {
                        Log.d("profile", "got profile..")
                        profileListener.onSuccess(profile)
                    } else {
                        Log.d("get profile", "profile is empty")
                        profileListener.onFailure()
                    }
                }
            })
    }

    /**
     * There are three outcomes. With no image, the profile is written directly. With an image, it
     * is uploaded first and photoUrl is set. If that upload fails, the profile is still written
     * with whatever photoUrl it already had. setValue replaces the whole profiles/<profileId> node
     * each time.
     */
    fun createOrUpdateProfile(
        imageUri: Uri?,
        imageDataBytes: ByteArray?,
        profile: Profile,
        profileListener: ProfileListener
    ) {
        Log.d("createOrUpdateProfile", "uri scheme" + imageUri?.scheme)
        if (imageUri == null && imageDataBytes == null) {
            Log.d("PROFILE", "submitting")
            firebaseDatabase.reference.child("profiles").child(profile.profileId).setValue(profile)
                .addOnSuccessListener {
                    Log.d("PROFILE", "success")
                    // The listener runs before sessionManager.profile is assigned, so code inside
                    // onSuccess that reads the session still sees the previous profile.
                    profileListener.onSuccess(profile)
                    sessionManager.profile = profile
                }
                .addOnFailureListener {
                    Log.d("FAILED", "failed")
                    profileListener.onFailure()
                }
        } else {
            // A URI takes priority over raw bytes when both are given. The bytes branch is reached
            // only when imageUri is null, and the check above guarantees that imageDataBytes is
            // then non-null.
            val uploadTask = if (imageUri != null) {
                // The Storage name is the profile id, so each new upload overwrites the same
                // profileImages/<profileId> object rather than adding another.
                uploadImage(imageUri, profile.profileId, "profileImages")
            } else {
                uploadImage(imageDataBytes!!, profile.profileId, "profileImages")
            }
            uploadTask.continueWithTask { it.result.storage.downloadUrl }.addOnSuccessListener { downloadUrl: Uri ->
                Log.d("Download url", downloadUrl.toString())
                profile.photoUrl = downloadUrl.toString()
                Log.d("Download url12", "assigned")
                firebaseDatabase.reference.child("profiles").child(profile.profileId)
                    .setValue(profile).addOnSuccessListener {
                        Log.d("PROFILE..", "success")
                        profileListener.onSuccess(profile)
                        sessionManager.profile = profile
                    }.addOnFailureListener {
                        Log.d("FAILED", "failed" + it.message)
                        profileListener.onFailure()
                    }
            }.addOnFailureListener {
                Log.d("PROFILE..", "submitting1")
                firebaseDatabase.reference.child("profiles").child(profile.profileId)
                    .setValue(profile).addOnSuccessListener {
                        Log.d("PROFILE..", "success1")
                        profileListener.onSuccess(profile)
                        sessionManager.profile = profile
                    }.addOnFailureListener {
                        Log.d("FAILED", "failed1")
                        profileListener.onFailure()
                    }
            }
        }
    }

    /**
     * Reuses the post's existing id as the key. Because the whole node is written, any field left
     * unset on the Post object replaces what is stored.
     */
    fun updatePost(post: Post, listener: NewPostActivity.NewPostListener) {

        val postValues: MutableMap<String, Any> = mutableMapOf()
        postValues["/posts/${post.id}"] = post.toMap(post.id)
        Log.d("POST", "submitting")
        firebaseDatabase.reference.updateChildren(postValues)
            .addOnSuccessListener {
                Log.d("POSTINGGGG updated", "success")
                listener.onPostSuccess(post)
            }
            .addOnFailureListener {
                Log.d("posting update FAILED", "failed")
                listener.onPostFailure()
            }

    }

    /**
     * Same pattern as updatePost: the whole activities/<id> node is rewritten from the Activity
     * object.
     */
    fun updateActivity(activity: Activity, listener: ActionListner) {

        val activityValues: MutableMap<String, Any> = mutableMapOf()
        activityValues["/activities/${activity.id}"] = activity.toMap(activity.id)
        Log.d("Activity", "updating")
        firebaseDatabase.reference.updateChildren(activityValues)
            .addOnSuccessListener {
                Log.d("Activity updated", "success")
                listener.onSuccess(activity)
            }
            .addOnFailureListener {
                Log.d("Activity update FAILED", "failed")
                listener.onFailure()
            }

    }

    /**
     * The object name is path/postId, so uploading twice with the same id replaces the earlier
     * file. The returned UploadTask is left for callers to chain the download-URL lookup onto.
     */
    private fun uploadImage(imageUri: Uri, postId: String, path: String): UploadTask {
        val ref = storageReference.child("$path/$postId")

        // WARNING: This does not mean that the cache would be held for
        // max-age=7776000 seconds (90 days). Instead, it says "if the version I have is less than 90 days old,
        // just use it; otherwise, make sure it's still good".
        val metadata = StorageMetadata.Builder()
            .setCacheControl("max-age=7776000, Expires=7776000, public, must-revalidate")
            .build()

        // putFile streams from the content or file URI. The byte-array overload below differs only
        // in using putBytes for data already in memory.
        return ref.putFile(imageUri, metadata)
    }

    /**
     * Used by createOrUpdateProfile when the image is only available as bytes, for example one
     * produced in memory.
     */
    private fun uploadImage(imageData: ByteArray, postId: String, path: String): UploadTask {
        val ref = storageReference.child("$path/$postId")

        // WARNING: This does not mean that the cache would be held for
        // max-age=7776000 seconds (90 days). Instead, it says "if the version I have is less than 90 days old,
        // just use it; otherwise, make sure it's still good".
        val metadata = StorageMetadata.Builder()
            .setCacheControl("max-age=7776000, Expires=7776000, public, must-revalidate")
            .build()

        return ref.putBytes(imageData, metadata)
    }

    /**
     * This query returns at most the 1000 posts with the highest createdDate. keepSynced keeps
     * that set in the local cache. The listener is never removed, so onPostsAvailable fires again
     * on every later change to those posts.
     */
    fun getAllPosts(listener: FirstFragment.PostsListener) {
        val postsQuery = firebaseDatabase.reference.child("posts").limitToLast(1000)
            .orderByChild("createdDate")
        postsQuery.keepSynced(true)
        postsQuery.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("update posts", "success")
                // The snapshot value is a map keyed by push id, so any server ordering is lost at
                // this point. parsePostsList restores an order by sorting.
                val objects = snapshot.value as Map<String, Any>?
                var posts = emptyList<Post>()
                if (objects != null) {
                    posts = parsePostsList(objects)
                    // The session's post set is refreshed only when posts exist. An empty result
                    // leaves the previously stored set unchanged.
                    sessionManager.posts = posts.toSet()
                    listener.onPostsAvailable(posts)
                    Log.d("Posts..", "posts size" + posts + ".size")
                } else {
                    listener.onPostsAvailable(posts)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("Database", "posts failed")
                listener.onFailed()
            }
        })
    }

    /**
     * Filters on the server by authorId equal to id. Unlike getAllPosts, it does not touch
     * sessionManager.posts, and it also keeps firing on every change.
     */
    fun getAllPostsByUser(id: String, listener: FirstFragment.PostsListener) {
        val postsQuery = firebaseDatabase.reference.child("posts").limitToLast(1000)
            .orderByChild("authorId").equalTo(id)
        postsQuery.keepSynced(true)
        postsQuery.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("update posts123", "success")
                val objects = snapshot.value as Map<String, Any>?
                if (objects != null) {
                    val posts = parsePostsList(objects)
                    listener.onPostsAvailable(posts)
                } else
                    listener.onPostsAvailable(listOf())
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("Database", "posts failed")
                listener.onFailed()
            }
        })
    }

    /**
     * Every post must have all of the fields read with a plain cast, with the stated types, or the
     * cast throws and the whole list fails. Firebase delivers whole numbers as Long, which is why
     * the dates and counts are cast to Long.
     */
    private fun parsePostsList(objects: Map<String, Any>): List<Post> {
        val postsList = mutableListOf<Post>()
        for (key in objects.keys) {
            val post = objects[key] as Map<String, Any>
            val authorId = post["authorId"] as String
            val postId = post["id"] as String
            val profileImagePath = post["profileImagePath"] as String
            val createdDate = post["createdDate"] as Long
            val profileName = post["profileName"] as String
            val description = post["description"] as String
            val imagePath = post ["imagePath"] as String
            val likesCount = post["likesCount"] as Long
            // likedUsers, commentedUsers and metadata are optional. A missing node becomes an
            // empty map or a Metadata whose three fields are null.
            val likedUsers: HashMap<String, Boolean> =
                if (post["likedUsers"] != null) post["likedUsers"] as HashMap<String, Boolean> else hashMapOf()
            val commentsCount = post["commentsCount"] as Long
            val commentedUsers: HashMap<String, Boolean> =
                if (post["commentedUsers"] != null) post["commentedUsers"] as HashMap<String, Boolean> else hashMapOf()
            val metadata: Metadata = if(post["metadata"] != null){
                // Only the title, description and image keys are read from the metadata map. Any
                // other keys are ignored.
                val metadataMap = post["metadata"] as HashMap<String,String>
                Metadata(
                    metadataMap["title"],
                    metadataMap["description"],
                    metadataMap["image"]
                )
            } else
                Metadata(null, null, null)
            val listPost = Post(postId, description, createdDate, profileImagePath, profileName, imagePath, authorId, likedUsers, likesCount, commentsCount, commentedUsers, metadata)

            postsList.add(listPost)
        }
        // Sorting uses Post's own Comparable ordering, because the map iteration order from the
        // snapshot carries no meaning.
        postsList.sort()
        return postsList
    }

    /**
     * Returns a UUID that is generated once and then reused. The first call creates and stores it,
     * and every later call with the same preferences returns the stored value. Nothing here
     * involves Firebase.
     */
    fun getDeviceId(sharedPreferences: SharedPreferences): String {
            // Check if we already saved the device ID in the app's preferences
            var deviceId = sharedPreferences.getString(PREF_DEVICE_ID_KEY, null)

            // If we didn't find the device ID in the preferences, generate a new one and save it
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString()

                // apply writes asynchronously, but the in-memory preferences are updated at once,
                // so an immediate second call already sees the id.
                sharedPreferences.edit()
                    .putString(PREF_DEVICE_ID_KEY, deviceId)
                    .apply()
            }

            return deviceId
        }

    /**
     * With a null URI, onImageSaved is called synchronously with two empty strings and nothing is
     * uploaded. Callers must treat an empty key as "no image".
     */
    fun saveActivityImage(imageUri: Uri?, listener: SaveImageListener) {
        if(imageUri == null){
            listener.onImageSaved("","")
            return
        }
        // The key is only generated under imageIds and nothing is written there. It serves as a
        // unique Storage name, and it is returned so the caller can store it, for example as an
        // activity's imageKey.
        val key = firebaseDatabase.reference.child("imageIds").push().key!!
        uploadImage(imageUri, key, "images")
            .continueWithTask { it.result.storage.downloadUrl }
            .addOnSuccessListener { downloadUrl: Uri ->
                val imagePath = downloadUrl.toString()
                listener.onImageSaved(key, imagePath)
            }.addOnFailureListener {
                Log.d("FAILED", "failed")
                listener.onImageSaveFailed()
            }
    }

    /**
     * Uploads under a fresh key instead of reusing imageKey. When an old key is given, that file
     * is deleted in parallel.
     */
    fun saveProfileImage(imageUri: Uri?, imageKey: String?, listener: SaveImageListener) {
        if(imageUri == null){
            listener.onImageSaved("","")
            return
        }
        if (imageKey != null) {
            // The delete is not awaited, and its outcome is only logged. The upload below starts
            // at once, and a failed delete does not affect the callback.
            storageReference.child("profileImages/$imageKey").delete()
                .addOnCompleteListener {
                    if (it.isSuccessful)
                        Log.d(
                            "FirebaseDatabaseHelper",
                            "deleted profile image successfully"
                        )
                    else Log.d("FirebaseDatabaseHelper", "filed to delete profile image")
                }
        }
        val key = firebaseDatabase.reference.child("imageIds").push().key!!
        uploadImage(imageUri, key, "profileImages")
            .continueWithTask { it.result.storage.downloadUrl }
            .addOnSuccessListener { downloadUrl: Uri ->
                val imagePath = downloadUrl.toString()
                listener.onImageSaved(key, imagePath)
            }.addOnFailureListener {
                Log.d("FAILED", "failed")
                listener.onImageSaveFailed()
            }
    }

    /**
     * The caller's Activity object is passed to onSuccess as it was given. The generated key goes
     * only into the written map through toMap.
     */
    fun createActivity(activity: Activity, listener: ActionListner){
        // Create new activity at /activities/$activityKey
        val key = firebaseDatabase.reference.child("activities").push().key

        val activityValue: MutableMap<String, Any> = mutableMapOf()
        // A null key throws here, before anything is written and before either callback.
        activityValue["/activities/${key!!}"] = activity.toMap(key)

        Log.d("Activity", "submitting")
        firebaseDatabase.reference.updateChildren(activityValue)
            .addOnSuccessListener {
                Log.d("activity", "success")
                listener.onSuccess(activity)
            }
            .addOnFailureListener {
                Log.d("FAILED", "failed")
                listener.onFailure()
            }
    }

    /**
     * Removes only the activities/<id> node. Any image stored for it under its imageKey stays in
     * Storage.
     */
    fun deleteActivity(id: String, listener: DeleteListner) {
        firebaseDatabase.reference.child("activities").child(id).removeValue(object :
            DatabaseReference.CompletionListener {
            override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                // A null error means the removal was committed on the server. Any non-null error
                // is reported as onFailure.
                if(error != null)
                    listener.onFailure()
                else
                    listener.onSuccess()
            }

        })
    }

    /**
     * Removes only the posts/<id> node. Comments whose postId matches, and the post's image, are
     * left in place.
     */
    fun deletePost(id: String, listener: DeleteListner) {
        firebaseDatabase.reference.child("posts").child(id).removeValue(object :
            DatabaseReference.CompletionListener {
            override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                if(error != null)
                    listener.onFailure()
                else
                    listener.onSuccess()
            }

        })
    }

    /**
     * Like createPost, but a null key simply skips the write without calling back. The comment is
     * linked to its post only through the postId inside toMap.
     */
    fun createComment(comment: Comment, listener: CommentsActivity.CreateCommentListener) {
        // Create new comment at /comments/$commentKey
        val key = firebaseDatabase.reference.child("comments").push().key

        val commentValue: MutableMap<String, Any> = mutableMapOf()
        if (key != null) {
            commentValue["/comments/$key"] = comment.toMap(key)

            Log.d("comment", "submitting")
            firebaseDatabase.reference.updateChildren(commentValue)
                .addOnSuccessListener {
                    Log.d("comment", "success")
                    listener.onCommentCreated(comment)
                }
                .addOnFailureListener {
                    Log.d("FAILED", "failed")
                    listener.onFailed()
                }
        }
    }

    /**
     * Filters on the server by createdBy equal to teacherId. A null userId is passed to the
     * parser, so no student filter applies. Each update also overwrites the session's assignment,
     * event and notice lists with this teacher's ones.
     */
    fun getAllActivitiesByTeacherId(teacherId: String, listener: ActivitiesFragment.ActivitiesListener){
        val activitiesQuery =
            firebaseDatabase.reference.child("activities").limitToLast(1000).orderByChild(
                "createdBy"
            ).equalTo(teacherId)
        // keepSynced together with the persistent listener means the fragment keeps getting fresh
        // lists until the process ends, because the listener is never removed.
        activitiesQuery.keepSynced(true)
        activitiesQuery.addValueEventListener(object: ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("Database", "success")
                val objects = snapshot.value as Map<String, Any>?
                if (objects != null) {
                    // The returned list holds only activity types other than assignment, event and
                    // notice. Those three are split off into the session during parsing.
                    val activitiesList = parseActivitiesList(objects,  null)
                    Log.d("Activities..", "activities size: ${activitiesList.size}elements: " + activitiesList)
                    listener.onActivitiesAvailable(activitiesList)
                } else {
                    listener.onActivitiesAvailable(arrayListOf())
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("Database", "posts failed")
                listener.onFailed()
            }

        })
    }

    /**
     * Orders by studentId without equalTo, so up to 1000 activities of all students are
     * downloaded. The filtering to this student happens in parseActivitiesList, by checking the
     * keys of each activity's studentId map.
     */
    fun getAllActivities(studentId: String, listener: ActivitiesFragment.ActivitiesListener) {
        val activitiesQuery =
        firebaseDatabase.reference.child("activities").limitToLast(1000).orderByChild(
            "studentId"
        )
        activitiesQuery.keepSynced(true)
        activitiesQuery.addValueEventListener(object :ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("Database", "success")
                val objects = snapshot.value as Map<String, Any>?
                if (objects != null) {
                    val activitiesList = parseActivitiesList(objects,  studentId)
                    Log.d("Activities..", "activities size:  + ${activitiesList}.sizeelements: " + activitiesList)
                    listener.onActivitiesAvailable(activitiesList)
                } else {
                    listener.onActivitiesAvailable(arrayListOf())
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("Database", "posts failed")
                listener.onFailed()
            }

        })
    }

    /**
     * These three getters return whatever the last parseActivitiesList run stored, synchronously.
     * They ignore studentId, so they only reflect the right student after getAllActivities has
     * delivered data for that student.
     */
    fun getAllAssignments(studentId: String, listener: ActivitiesFragment.ActivitiesListener){
        listener.onActivitiesAvailable(sessionManager.assignments)
    }
    fun getAllEvents(studentId: String, listener: ActivitiesFragment.ActivitiesListener){
        listener.onActivitiesAvailable(sessionManager.events)
    }
    fun getAllNotices(studentId: String, listener: ActivitiesFragment.ActivitiesListener){
        listener.onActivitiesAvailable(sessionManager.notices)
    }

    /**
     * This is a one-time read of up to 100 comments whose postId equals postId. New comments are
     * not pushed to this listener, so the screen must call again to refresh.
     */
    fun getAllComments(postId: String, listener: CommentsActivity.CommentsListener) {
        Log.d("getAllComments", postId)
        val commentsQuery =
            firebaseDatabase.reference.child("comments").limitToLast(100).orderByChild(
                "postId"
            ).equalTo(postId)
        commentsQuery.keepSynced(true)
        // keepSynced above still keeps this query's cache fresh, so a later single read can be
        // answered from up-to-date local data.
        commentsQuery.addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {
                Log.d("Database", "posts failed")
                listener.onFailed()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                Log.d("Database", "success")
                val objects = snapshot.value as Map<String, Any>?
                if (objects != null) {
                    val commentsList = parseCommentsList(objects)
                    Log.d("comments..", "comments size:  + ${commentsList}.sizeelements: " + commentsList)
                    listener.onCommentsAvailable(commentsList)
                } else {
                    listener.onCommentsAvailable(arrayListOf())
                }
            }

        })
    }

    /**
     * Each of the five fields is required with the type cast here, or parsing throws. The list is
     * then put into Comment's own Comparable order.
     */
    private fun parseCommentsList(objects: Map<String, Any>): MutableList<Comment> {
        val commentsList = mutableListOf<Comment>()
        for (key in objects.keys) {
            val comment = objects[key] as Map<String, Any>
            val id = comment["id"] as String
            val postId = comment["postId"] as String
            val description = comment["description"] as String
            val createdDate = comment["createdDate"] as Long
            val authorId = comment["authorId"] as String

            val listComment = Comment(id,postId,  description, createdDate, authorId)

            commentsList.add(listComment)
        }
        commentsList.sort()
        return commentsList
    }

    /**
     * Sorts activities into four groups by type and returns only the group that is none of the
     * other three. When userId is non-null, activities whose studentId map lacks that key are
     * skipped. For example, with userId null and five activities (two ASSIGNMENT, one EVENT, two
     * of other types), two are returned, and the session receives two assignments, one event and
     * an empty notice list.
     */
    private fun parseActivitiesList(objects: Map<String, Any>, userId: String?): MutableList<Activity> {
        println("objects: ${objects.size}")
        val activitiesList = mutableListOf<Activity>()
        val assignments = mutableListOf<Activity>()
        val events = mutableListOf<Activity>()
        val notices = mutableListOf<Activity>()

        for (key in objects.keys) {
            val activity = objects[key] as Map<String, Any>
            val id = activity["id"] as String
            // studentId is a map whose keys are student ids, so one activity can be addressed to
            // several students.
            val studentId = activity["studentId"] as Map<String, String>
            if(userId != null && !studentId.keys.contains(userId))
                continue
            // The date is read from "createDate", while posts and comments use "createdDate".
            val createDate = activity["createDate"] as Long
            val notes = activity["notes"] as String
            val imageKey = if(activity["imageKey"] != null) activity["imageKey"] as String else ""
            val imagePath = activity["imagePath"] as String
            val activityType = activity["activityType"] as String
            val activityText = activity["activityText"] as String
            val createdBy = if(activity["createdBy"] != null) activity["createdBy"] as String else ""
            val studentName = if(activity["studentName"] != null) activity["studentName"] as String else ""
            // Optional fields default to an empty string or false when absent. The fields above
            // without such a check are required.
            val status = if(activity["status"] != null) activity["status"] as Boolean else false

            // ActionType.valueOf throws IllegalArgumentException for a type name that has no enum
            // constant, which aborts the whole parse.
            val listActivity = Activity(id , studentId, createDate, notes, ActionType.valueOf(activityType), activityText, imageKey, imagePath, createdBy, studentName, status)
            if(ActionType.valueOf(activityType) == ActionType.ASSIGNMENT)
                assignments.add(listActivity)
            else if(ActionType.valueOf(activityType) == ActionType.EVENT)
                events.add(listActivity)
            else if(ActionType.valueOf(activityType) == ActionType.NOTICE)
                notices.add(listActivity)
            else
                activitiesList.add(listActivity)
        }

        activitiesList.sort()
        assignments.sort()
        events.sort()
        notices.sort()

        // The session lists are replaced even when they are empty, so a query that returns no
        // assignments clears the previous ones.
        sessionManager.assignments = assignments
        sessionManager.events = events
        sessionManager.notices = notices

        return activitiesList
    }
}
