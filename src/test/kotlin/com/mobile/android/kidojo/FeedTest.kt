/*
 * Runs the parent's screens end to end. James signs in and the app starts from its launcher. Each
 * test then writes posts, comments and images straight into the database and storage, and drives
 * the feed, comments, full-image, new-post and my-posts screens by clicking. Helpers build posts
 * in the shape the app stores, lay out a list so that every row has a holder, trigger
 * pull-to-refresh without a gesture, and record every author name a row shows while main-thread
 * tasks run. Olivia never signs in; she exists only as stored data.
 */
package com.mobile.android.kidojo

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.StorageMetadata
import com.mobile.android.kidojo.activities.CommentsActivity
import com.mobile.android.kidojo.activities.FullImageActivity
import com.mobile.android.kidojo.activities.HomeActivity
import com.mobile.android.kidojo.activities.MyPostsActivity
import com.mobile.android.kidojo.activities.NewPostActivity
import com.mobile.android.kidojo.adapter.CommentsAdapter
import com.mobile.android.kidojo.adapter.GeneralFeedRecyclerAdapter
import com.mobile.android.kidojo.models.Comment
import com.mobile.android.kidojo.models.Metadata
import com.mobile.android.kidojo.models.Post
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.util.RxBus
import com.theartofdev.edmodo.cropper.CropImage
import io.reactivex.functions.Consumer
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The parent's feed, likes, comments, full image, new post and own posts. */
class FeedTest : AppTest() {

    /**
     * These getters resolve the current database and the helper's storage reference, both of which
     * resetStandIns resets before each test.
     */
    private val db get() = FirebaseDatabase.getInstance().reference
    private val storage get() = graph.firebaseDatabaseHelper.storageReference
    /**
     * Set in home() from the signed-in user, since the uid is known only after sign-in.
     */
    private lateinit var james: String
    /**
     * Olivia never signs in, so a fixed uid is enough for her stored profile and posts.
     */
    private val olivia = "olivia-uid"
    /**
     * Base time in milliseconds; the posts differ by a few ms, which is enough to order them.
     */
    private val day = 1_600_000_000_000L

    /** James and Olivia have profile photos, and Olivia a Firebase profile as registration leaves it; James signs in and the app starts. */
    private fun home(): HomeActivity {
        signIn(PARENT)
        // Read after signIn returns, because signIn waits until currentUser has this email.
        james = FirebaseAuth.getInstance().currentUser!!.uid
        // Both authors get a small picture under profileImages/<uid>, which the feed rows load as
        // avatars.
        for (id in listOf(james, olivia)) storage.child("profileImages/$id").putBytes(png(8, 8), StorageMetadata.Builder().build())
        // The name is stored in lowercase, yet the rows must show Olivia Brown, so it is
        // capitalised for display.
        db.child("profiles/$olivia").setValue(Profile("", "olivia brown", 1L, olivia, "$olivia@example.com", "", ""))
        // launch starts the splash screen, and next waits for the screen it opens, which has to be
        // home.
        return next(launch()) as HomeActivity
    }

    /** A post as NewPostActivity stores it. */
    private fun post(key: String, author: String, text: String, date: Long, image: Boolean = false,
                     comments: Long = 0, metadata: Metadata = Metadata(null, null, null)) {
        // An image post also stores a 30x20 picture at images/<key>, and that reference's string
        // becomes imagePath.
        if (image) storage.child("images/$key").putBytes(png(30, 20), StorageMetadata.Builder().build())
        val path = if (image) storage.child("images/$key").toString() else ""
        // toMap(key) gives the map shape in which the app stores a post.
        db.child("posts/$key").setValue(Post(key, text, date, "", "", path, author, HashMap(), 0, comments,
            HashMap(), metadata).toMap(key))
    }

    @Suppress("UNCHECKED_CAST")
    private fun posts() = (read("posts") as Map<String, Map<String, Any>>?).orEmpty()

    /** The list's rows, laid out. */
    private fun <T : RecyclerView.ViewHolder> rows(list: RecyclerView): List<T> {
        // An exact 20000 px tall measure lays out every row, because rows outside the laid-out
        // area have no holder.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        // Every position has to have been laid out above, or the cast to T fails on a null holder.
        @Suppress("UNCHECKED_CAST")
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it) as T }
    }

    private fun feedRows(from: Activity) = rows<GeneralFeedRecyclerAdapter.Holder>(from.findViewById(R.id.feed))

    /**
     * Each row's description text, in list order.
     */
    private fun texts(from: Activity) = feedRows(from).map { it.description.text.toString() }

    /** What the swipe-down gesture ends in: the spinner shows and the screen's refresh listener runs. */
    private fun pull(from: Activity) {
        val layout = from.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is set first, as the gesture does, so the wait below sees the screen clear
        // it.
        layout.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in the private mListener field and has no getter
        // for it, so the field is read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Ends when the screen's listener, or the work it started, turns the spinner off.
        waitFor("refresh") { !layout.isRefreshing }
    }

    /** Each name [name] shows while the tasks now due on the main thread run, one at a time. */
    private fun authorsShown(name: TextView): Set<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val shown = mutableSetOf(name.text.toString())
        // Tasks run one at a time and the text is sampled after each, so a name that shows only
        // briefly still lands in the set.
        while (!looper.isIdle) {
            looper.runOneTask()
            shown += name.text.toString()
        }
        return shown
    }

    private fun seed() {
        // p1 is Olivia's at day, with an image and 2 comments; p2 is James's at day+3; p3 is
        // Olivia's at day+2 with link metadata. Newest first, that gives p2, p3, p1.
        post("p1", olivia, "Picnic on Friday", day, image = true, comments = 2)
        post("p2", james, "Thanks for the lovely day", day + 3)
        post("p3", olivia, "http://example.com/fair", day + 2, metadata = Metadata("Spring fair", "Rides and games", "http://127.0.0.1:9/x.png"))
    }

    @Test
    fun feedShowsPostsNewestFirst() {
        val home = home()
        // The empty message shows before anything is posted, and the posts are written only after
        // that, so the feed has to follow live changes.
        waitFor("empty message") { home.findViewById<View>(R.id.error)?.visibility == View.VISIBLE }
        seed()
        waitFor("posts") { texts(home).size == 3 }
        assertEquals(listOf("Thanks for the lovely day", "http://example.com/fair", "Picnic on Friday"), texts(home))
        assertEquals(View.GONE, home.findViewById<View>(R.id.error).visibility)
        // Names and images load after the text, so the test waits for all three avatars and for
        // p1's picture.
        waitFor("authors and avatars") {
            feedRows(home).all { it.authorName.text.isNotEmpty() && it.avatarImage.drawable is BitmapDrawable } &&
                feedRows(home)[2].mediaImage.drawable is BitmapDrawable
        }
        val (mine, link, picture) = feedRows(home)
        // James's row shows his own name, and the other two show Olivia's.
        assertEquals(listOf("James Smith", "Olivia Brown", "Olivia Brown"), feedRows(home).map { it.authorName.text.toString() })
        assertEquals(View.GONE, mine.mediaImage.visibility)
        assertEquals(View.GONE, mine.linkPreview.visibility)
        assertEquals(View.VISIBLE, link.linkPreview.visibility)
        // A post with metadata shows the link card in place of its description text.
        assertEquals(View.GONE, link.description.visibility)
        assertEquals("Spring fair", link.linkDescription.text.toString())
        assertEquals(View.VISIBLE, picture.mediaImage.visibility)
        // p1 was stored with commentsCount 2 and an empty likedUsers, so it shows 2 comments and 0
        // likes.
        assertEquals("2 comments", picture.commentsCount.text.toString())
        assertEquals("0 likes", picture.likesCount.text.toString())
        assertTrue(picture.createDateText.text.contains("Sep 2020"))
        // A row bound again before its first author lookup answers shows only its new author.
        val adapter = home.findViewById<RecyclerView>(R.id.feed).adapter!!
        // p1's holder is rebound to James's post and then straight back, before any author lookup
        // has answered.
        adapter.onBindViewHolder(picture, 0)
        adapter.onBindViewHolder(picture, 2)
        // Only an empty name and Olivia's appear while the queued tasks run, so the late answer
        // for James never reaches the row.
        assertEquals(setOf("", "Olivia Brown"), authorsShown(picture.authorName))
        // Pull to refresh reloads what the database holds.
        db.child("posts/p2").setValue(null)
        pull(home)
        assertEquals(listOf("http://example.com/fair", "Picnic on Friday"), texts(home))
    }

    @Test
    fun likeAndUnlike() {
        val home = home()
        seed()
        waitFor("posts") { texts(home).size == 3 }
        // Row 2 is p1, the oldest post.
        feedRows(home)[2].like.performClick()
        // One like raises likesCount from 0 to 1 and records James in likedUsers.
        waitFor("like stored") { posts()["p1"]?.get("likesCount") == 1L }
        assertEquals(mapOf(james to true), posts()["p1"]!!["likedUsers"])
        waitFor("row shows the like") { feedRows(home)[2].likesCount.text == "1 likes" }
        assertTrue(feedRows(home)[2].like.isChecked)
        // Tapping the count toggles it back.
        feedRows(home)[2].likesCount.performClick()
        waitFor("unlike stored") { posts()["p1"]?.get("likesCount") == 0L }
        // When the last like goes, the whole map is removed, so likedUsers reads as null.
        assertNull(posts()["p1"]!!["likedUsers"])
        waitFor("row shows no like") { feedRows(home)[2].likesCount.text == "0 likes" }
        assertFalse(feedRows(home)[2].like.isChecked)

        // Once the database refuses, taking the like back with the heart or the count is undone.
        feedRows(home)[2].like.performClick()
        // Back to one like before the database starts refusing writes.
        waitFor("liked again") { posts()["p1"]?.get("likesCount") == 1L }
        // From here on, every write under posts fails.
        FirebaseDatabase.refuseWrites("posts")
        // Both ways of unliking are tried against the same refusal.
        for (tap in listOf<(GeneralFeedRecyclerAdapter.Holder) -> View>({ it.like }, { it.likesCount })) {
            // Cleared so that the first pass's toast cannot satisfy the second pass's wait.
            ShadowToast.reset()
            tap(feedRows(home)[2]).performClick()
            waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Failed to update" }
            // The heart is still checked and the count is still 1, so the local change was undone.
            assertTrue(feedRows(home)[2].like.isChecked)
            assertEquals("1 likes", feedRows(home)[2].likesCount.text.toString())
        }
    }

    @Test
    fun commentsListAndSend() {
        val home = home()
        seed()
        // Keys in the reverse of their dates, so only the sort puts them oldest first.
        db.child("comments/c1").setValue(Comment("c1", "p1", "See you there", day + 2, james).toMap("c1"))
        db.child("comments/c2").setValue(Comment("c2", "p1", "Bring hats", day + 1, olivia).toMap("c2"))
        waitFor("posts") { texts(home).size == 3 }
        // Counts item-range changes only; whole-list refreshes go to onChanged and are not counted
        // here.
        var redraws = 0
        home.findViewById<RecyclerView>(R.id.feed).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { redraws++ }
        })
        // Comments opened and left once before: only the last opening follows the comments screen.
        feedRows(home)[2].commentsCount.performClick()
        // Drops the comments screen started by the count tap, without opening it.
        shadowOf(home).nextStartedActivity
        feedRows(home)[2].comment.performClick()
        // The screen started by the comment button is the one that gets opened.
        val screen = open<CommentsActivity>(shadowOf(home).nextStartedActivity)
        // The screen's adapter exists only once its comments have loaded.
        waitFor("comments") { screen.adapter != null }
        val list = screen.findViewById<RecyclerView>(R.id.commentsCycleView)
        waitFor("comment authors") { rows<CommentsAdapter.Holder>(list).all { it.authorName.text.isNotEmpty() } }
        // Olivia's comment at day+1 comes first and James's at day+2 second.
        assertEquals(listOf("Olivia Brown: Bring hats", "James Smith: See you there"),
            rows<CommentsAdapter.Holder>(list).map { "${it.authorName.text}: ${it.comment.text}" })
        val first = rows<CommentsAdapter.Holder>(list)[0]
        // The first holder is rebound to row 1 and back before the lookups answer, as in the feed
        // test.
        screen.adapter!!.onBindViewHolder(first, 1)
        screen.adapter!!.onBindViewHolder(first, 0)
        // James's name, requested for row 1, never shows on this holder.
        assertEquals(setOf("", "Olivia Brown"), authorsShown(first.authorName))

        val text = screen.findViewById<EditText>(R.id.commentsEditText)
        val send = screen.findViewById<Button>(R.id.send)
        text.setText("   ")
        // Whitespace-only text disables send, so the click below must change nothing.
        assertFalse(send.isEnabled)
        send.performClick()
        // Flushes the main thread, so a send, had one run, would already be stored.
        waitFor { true }
        assertEquals(2, (read("comments") as Map<*, *>).size)

        // Meanwhile Olivia comments from her phone, whose comments screen writes the post back.
        db.child("comments/c3").setValue(Comment("c3", "p1", "Me too", day + 3, olivia).toMap("c3"))
        // The post's count and commentedUsers are changed from outside the screen, which makes it
        // 3 comments.
        db.child("posts/p1").updateChildren(mapOf("commentsCount" to 3L, "commentedUsers" to mapOf(olivia to true)))
        waitFor("feed follows") { feedRows(home)[2].commentsCount.text == "3 comments" }

        // Collects everything published on RxBus while this comment is sent.
        val published = mutableListOf<Any>()
        val bus = RxBus.subscribe(Consumer { published.add(it) })
        text.setText("Count us in")
        send.performClick()
        // The new count is 4, one more than the 3 written from outside, so the screen counts from
        // the stored post and not from its own list of 2.
        waitFor("comment stored") { posts()["p1"]?.get("commentsCount") == 4L }
        // The updated post, with its new count, reaches the feed through RxBus.
        waitFor("post sent to the feed") { published.any { it is Post && it.id == "p1" && it.commentsCount == 4L } }
        // Disposed so that the subscription does not outlive the test.
        bus.dispose()
        // The one stored comment with this text, read back as a map.
        val stored = (read("comments") as Map<*, *>).values.map { it as Map<*, *> }.single { it["description"] == "Count us in" }
        assertEquals(listOf("p1", james), listOf(stored["postId"], stored["authorId"]))
        // Olivia's entry, written from outside, is kept and James's is added.
        assertEquals(mapOf(olivia to true, james to true), posts()["p1"]!!["commentedUsers"])
        // The two loaded comments plus the one just sent; c3, written after loading, is not
        // listed.
        assertEquals(3, rows<CommentsAdapter.Holder>(list).size)
        waitFor("feed row count") { feedRows(home)[2].commentsCount.text == "4 comments" }
        // Across both count updates, exactly one item-range change was reported since the observer
        // was registered.
        assertEquals(1, redraws)
    }

    @Test
    fun fullImageFromPost() {
        val home = home()
        seed()
        waitFor("posts") { texts(home).size == 3 }
        // Tapping p1's picture opens the full-image screen.
        feedRows(home)[2].mediaImage.performClick()
        val screen = open<FullImageActivity>(shadowOf(home).nextStartedActivity)
        val image = screen.findViewById<ImageView>(R.id.fullImage)
        waitFor("full image") { image.drawable is BitmapDrawable }
        // The stored 30x20 picture, scaled to the screen.
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // 30x20 is a 3:2 ratio, so width times 2 equals height times 3 within 3 px of scaling
        // rounding; for 30x20 itself, both come to 60.
        assertTrue(Math.abs(bitmap.width * 2 - bitmap.height * 3) <= 3)
        // The screen stays open once the image has loaded.
        assertFalse(screen.isFinishing)
    }

    /** Opens the new-post screen from home's button. */
    private fun newPost(home: HomeActivity): NewPostActivity {
        home.findViewById<View>(R.id.newPost).performClick()
        // The cast fails if the button opened any other screen.
        return next(home) as NewPostActivity
    }

    private fun submit(screen: NewPostActivity) {
        // button3 submits the post.
        screen.findViewById<View>(R.id.button3).performClick()
        // The screen finishes after a successful save, and that is what this waits for.
        waitFor("post saved") { screen.isFinishing }
        assertEquals("Post created successfully.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newTextPost() {
        val home = home()
        val screen = newPost(home)
        screen.findViewById<EditText>(R.id.editText2).setText("Field trip photos soon")
        submit(screen)
        // single fails unless exactly one post was stored.
        val stored = posts().values.single()
        // The author id and name come from the signed-in account, and a text-only post stores an
        // empty imagePath.
        assertEquals(listOf("Field trip photos soon", james, "James Smith", ""),
            listOf(stored["description"], stored["authorId"], stored["profileName"], stored["imagePath"]))
        // The new post reaches James's feed without a refresh.
        waitFor("in the feed") { texts(home) == listOf("Field trip photos soon") }
    }

    @Test
    fun newPostEmptyImageAndLink() {
        val home = home()
        // Nothing to post: refused.
        var screen = newPost(home)
        screen.findViewById<View>(R.id.button3).performClick()
        // With neither text nor image there is a toast, the screen stays open and nothing is
        // stored.
        assertEquals("Please enter description or select an image.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertTrue(posts().isEmpty())

        // An image only, through the cropper.
        val picture = File.createTempFile("pick", ".png").apply { writeBytes(png(40, 30)) }
        // A 40x30 PNG in a temp file becomes what the cropper picks.
        CropImage.nextPick = Uri.fromFile(picture)
        screen.findViewById<View>(R.id.imageButton).performClick()
        // The image button starts the cropper for a result, and its intent is then opened as a
        // screen.
        val started = shadowOf(screen).nextStartedActivityForResult
        val crop = open<Activity>(started.intent)
        // button1 confirms the crop and sets the cropper's result.
        crop.findViewById<View>(android.R.id.button1).performClick()
        // The cropper's result code and intent are handed back to the new-post screen, as the
        // system would return them.
        shadowOf(screen).receiveResult(started.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The preview appears once that result has been received.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.imagePreview).visibility)
        submit(screen)
        // The only post; its key also names the stored image.
        val (key, withImage) = posts().entries.single()
        assertEquals("", withImage["description"])
        // imagePath is the storage reference string for images/<key>, and the bytes were uploaded
        // there.
        assertEquals(storage.child("images/$key").toString(), withImage["imagePath"])
        assertTrue(storage.child("images/$key").bytes()!!.isNotEmpty())

        // A link: its page's preview is fetched and stored with the post.
        val server = MockWebServer()
        // The page path gets HTML with og:title, a description meta tag and og:image; every other
        // path, the og:image one included, gets a 16x9 PNG.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/fair" -> MockResponse().setHeader("Content-Type", "text/html").setBody(
                    "<html><head><title>Fair</title><meta property=\"og:title\" content=\"Spring fair\">" +
                        "<meta name=\"description\" content=\"Rides and games\">" +
                        "<meta property=\"og:image\" content=\"http://127.0.0.1:${server.port}/fair.png\"></head><body></body></html>")
                else -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(16, 9)))
            }
        }
        // Bound to loopback on a free port, which the page and the URL below read back.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        try {
            val url = "http://127.0.0.1:${server.port}/fair"
            screen = newPost(home)
            screen.findViewById<EditText>(R.id.editText2).setText(url)
            // Typing the link is enough to fetch its preview, before any submit.
            waitFor("link preview") { screen.findViewById<View>(R.id.linkPreview).visibility == View.VISIBLE }
            // The details line shows the page's description meta tag.
            assertEquals("Rides and games", screen.findViewById<TextView>(R.id.details).text.toString())
            submit(screen)
            val linked = posts().values.single { it["description"] == url }
            // title is og:title's Spring fair and not the title element's Fair, and image is the
            // og:image URL.
            assertEquals(mapOf("title" to "Spring fair", "description" to "Rides and games",
                "image" to "http://127.0.0.1:${server.port}/fair.png"), linked["metadata"])
            // The newest post is the feed's first row, shown as a link card.
            waitFor("link card in the feed") { feedRows(home).firstOrNull()?.linkDescription?.text == "Spring fair" }
            assertEquals(View.VISIBLE, feedRows(home).first().linkPreview.visibility)
        } finally {
            // Runs in finally, so the server shuts down even when an assertion fails.
            server.shutdown()
        }
    }

    @Test
    fun myPostsRefreshAndDelete() {
        val home = home()
        seed()
        // p4 is James's newest post and has an image, so his own posts are p4 and p2.
        post("p4", james, "Nap time went well", day + 4, image = true)
        waitFor("posts") { texts(home).size == 4 }
        // Choosing My posts from the navigation drawer's menu starts MyPostsActivity.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.myPosts, 0)
        val mine = next(home) as MyPostsActivity
        waitFor("own posts") { texts(mine).size == 2 }
        assertEquals(listOf("Nap time went well", "Thanks for the lovely day"), texts(mine))
        // Every row here is James's own, so each one shows a delete button.
        assertTrue(feedRows(mine).all { it.delete.visibility == View.VISIBLE })
        pull(mine)
        // A refresh reloads the same two posts.
        assertEquals(listOf("Nap time went well", "Thanks for the lovely day"), texts(mine))
        // A row's comment button and image open that post's comments and its full image.
        feedRows(mine)[0].comment.performClick()
        // The comment button passes the post key as postId.
        assertEquals("p4", shadowOf(mine).nextStartedActivity.getStringExtra("postId"))
        feedRows(mine)[0].mediaImage.performClick()
        // Tapping the image passes its storage reference string as storageReference.
        assertEquals(storage.child("images/p4").toString(), shadowOf(mine).nextStartedActivity.getStringExtra("storageReference"))

        // No keeps the post, Yes deletes it.
        feedRows(mine)[0].delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Flushes main-thread work, so a deletion, had No started one, would already show.
        waitFor { true }
        // After No, p4 is still stored.
        assertTrue("p4" in posts())
        feedRows(mine)[0].delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Yes removes p4 from the database.
        waitFor("deleted") { "p4" !in posts() }
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Post deleted successfully." }
        // My posts keeps only p2 once p4 is gone.
        waitFor("gone from my posts") { texts(mine) == listOf("Thanks for the lovely day") }
        // The feed drops it too, going from 4 posts to 3.
        waitFor("gone from the feed") { texts(home).size == 3 }
        assertFalse("Nap time went well" in texts(home))
    }
}
