/*
 * Checks how FirebaseDatabaseHelper orders and filters the data it reads back. Each test stores
 * data through the helper's own create methods and then reads it through its getters. Every getter
 * answers asynchronously on a listener, and the test polls with waitFor until that listener has
 * fired. Some getters also fill lists on the graph's session manager, which the test compares with
 * later queries; the last test covers the device id kept in shared preferences.
 */
package com.mobile.android.kidojo

import com.mobile.android.kidojo.activities.CommentsActivity
import com.mobile.android.kidojo.activities.NewPostActivity
import com.mobile.android.kidojo.fragments.ActivitiesFragment
import com.mobile.android.kidojo.fragments.FirstFragment
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.ActionType.ASSIGNMENT
import com.mobile.android.kidojo.models.ActionType.EVENT
import com.mobile.android.kidojo.models.ActionType.FOOD
import com.mobile.android.kidojo.models.ActionType.NAP
import com.mobile.android.kidojo.models.ActionType.NOTICE
import com.mobile.android.kidojo.models.ActionType.PHOTO
import com.mobile.android.kidojo.models.Activity
import com.mobile.android.kidojo.models.Comment
import com.mobile.android.kidojo.models.Metadata
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.util.ActionListner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** FirebaseDatabaseHelper's parsing rules, over the database stand-in, written by its own writers. */
class DatabaseHelperTest : AppTest() {

    /**
     * These are getters, so they read the graph of the current test's application.
     */
    private val helper get() = graph.firebaseDatabaseHelper
    private val session get() = graph.sessionManager

    /**
     * Runs one query and returns its list; onFailed does nothing, so a failed query shows up as a
     * waitFor timeout.
     */
    private fun activities(load: (ActivitiesFragment.ActivitiesListener) -> Unit): List<Activity> {
        var got: List<Activity>? = null
        load(object : ActivitiesFragment.ActivitiesListener {
            override fun onActivitiesAvailable(activities: List<Activity>) { got = activities }
            override fun onFailed() {}
        })
        waitFor("activities") { got != null }
        return got!!
    }

    @Test
    fun postsComeNewestFirstWithOptionalFieldsDefaulted() {
        // likesCount is derived from liked, so the stored count and the map always agree.
        fun post(text: String, date: Long, liked: HashMap<String, Boolean>, meta: Metadata) =
            Post("", text, date, "avatar", "Ann", "", "u1", liked, liked.size.toLong(), 0, hashMapOf(), meta)
        // Only this post has a like and full metadata, so it checks that filled fields come back
        // unchanged.
        val full = post("old", 100, hashMapOf("u2" to true), Metadata("Title", "About", "og.png"))
        // The posts are written oldest, newest, then middle, so the expected order can only come
        // from sorting by date.
        listOf(full, post("new", 300, hashMapOf(), Metadata(null, null, null)),
            post("mid", 200, hashMapOf(), Metadata(null, null, null))).forEach {
            helper.createPost(null, it, object : NewPostActivity.NewPostListener {
                override fun onPostSuccess(post: Post) {}
                override fun onPostFailure() {}
            })
        }
        var seen: List<Post>? = null
        helper.getAllPosts(object : FirstFragment.PostsListener {
            override fun onPostsAvailable(posts: List<Post>) { seen = posts }
            override fun onFailed() {}
        })
        waitFor("posts") { seen != null }
        val posts = seen!!
        // Dates 300, 200 and 100 give new, mid and old.
        assertEquals(listOf("new", "mid", "old"), posts.map { it.description })
        // Empty maps are not stored, so likedUsers/commentedUsers/metadata come back defaulted.
        assertEquals(hashMapOf<String, Boolean>(), posts[0].likedUsers)
        assertEquals(hashMapOf<String, Boolean>(), posts[0].commentedUsers)
        assertEquals(Metadata(null, null, null), posts[0].metadata)
        // Only the id is taken from the stored post, since the helper assigns it; every other
        // field must round-trip.
        assertEquals(full.copy(id = posts[2].id), posts[2])
        assertTrue(posts.all { it.id.isNotEmpty() })
        // session.posts holds the same posts the listener received.
        assertEquals(posts.toSet(), session.posts)
    }

    @Test
    fun activitiesSplitIntoDiaryListsAndFilteredByStudent() {
        // Each student id maps to Kid followed by the id; by is the teacher, t1 unless it is
        // given.
        fun act(type: ActionType, date: Long, vararg ids: String, by: String = "t1") =
            Activity("", ids.associateWith { "Kid $it" }, date, "notes", type, "", "", "", by, "", false)
        // For s1 this stores FOOD 100, NAP 300, ASSIGNMENT 150 and 250, NOTICE 130 and FOOD 400 by
        // t2; PHOTO 200 and EVENT 120 are for s2 only.
        listOf(act(FOOD, 100, "s1"), act(NAP, 300, "s1", "s2"), act(PHOTO, 200, "s2"),
            act(ASSIGNMENT, 150, "s1"), act(ASSIGNMENT, 250, "s1", "s2"), act(EVENT, 120, "s2"),
            act(NOTICE, 130, "s1"), act(FOOD, 400, "s1", by = "t2")).forEach {
            helper.createActivity(it, object : ActionListner {
                override fun onSuccess(activity: Activity) {}
                override fun onFailure() {}
            })
        }
        val kid = activities { helper.getAllActivities("s1", it) }
        // s1's general list keeps its FOOD and NAP items from both teachers, newest first. It
        // leaves out PHOTO, which is not for s1, and the assignment, event and notice types.
        assertEquals(listOf(FOOD to 400L, NAP to 300L, FOOD to 100L), kid.map { it.activityType to it.createDate })
        // s1's assignments go to the session newest first: 250, then 150.
        assertEquals(listOf(250L, 150L), session.assignments.map { it.createDate })
        // The only event is for s2, so s1's query stores none.
        assertTrue(session.events.isEmpty())
        assertEquals(listOf(NOTICE), session.notices.map { it.activityType })
        // The diary screens read what the last query put in the session.
        assertEquals(session.assignments, activities { helper.getAllAssignments("s1", it) })
        assertEquals(session.notices, activities { helper.getAllNotices("s1", it) })

        // The teacher's query keeps every student's activities of that teacher.
        val teacher = activities { helper.getAllActivitiesByTeacherId("t1", it) }
        // t1's items across all students, newest first: NAP 300, PHOTO 200 and FOOD 100. FOOD 400
        // by t2 is dropped, and so are the assignment, event and notice.
        assertEquals(listOf(300L, 200L, 100L), teacher.map { it.createDate })
        assertEquals(listOf(120L), activities { helper.getAllEvents("s1", it) }.map { it.createDate })
    }

    @Test
    fun commentsOfAPostComeOldestFirst() {
        // p1 gets b at 200, a at 100 and c at 300; the comment on p2 has to be filtered out.
        listOf(Comment("", "p1", "b", 200, "u1"), Comment("", "p2", "other", 50, "u1"),
            Comment("", "p1", "a", 100, "u2"), Comment("", "p1", "c", 300, "u1")).forEach {
            helper.createComment(it, object : CommentsActivity.CreateCommentListener {
                override fun onCommentCreated(comment: Comment) {}
                override fun onFailed() {}
            })
        }
        var seen: List<Comment>? = null
        helper.getAllComments("p1", object : CommentsActivity.CommentsListener {
            override fun onCommentsAvailable(comments: List<Comment>) { seen = comments }
            override fun onFailed() {}
        })
        waitFor("comments") { seen != null }
        // Sorted by date ascending: a at 100, b at 200, c at 300.
        assertEquals(listOf("a", "b", "c"), seen!!.map { it.description })
    }

    @Test
    fun deviceIdIsGeneratedOnceAndKept() {
        // The first call generates an id and stores it in these preferences.
        val id = helper.getDeviceId(graph.sharedPreferences)
        // A later launch builds a new graph over the same preferences.
        assertEquals(id, GraphImpl(app).let { it.firebaseDatabaseHelper.getDeviceId(it.sharedPreferences) })
        // commit writes synchronously, so the next call finds the preferences empty and generates
        // a new id.
        graph.sharedPreferences.edit().clear().commit()
        assertNotEquals(id, helper.getDeviceId(graph.sharedPreferences))
    }
}
