/*
 * Robolectric tests that drive the parent-side screens end to end. Each test seeds the backend
 * over HTTP and Firebase database and storage through the helpers here, opens the home screen,
 * taps through views and asserts on what they show and what was stored. Calls must come in order:
 * `signIn` or `register` must run before `home()`, whose default email comes from the current
 * Firebase user. `post` blocks until the app's own helper reports success. `rows` forces a layout
 * so every list row has a holder. `crop` relies on the screen having already started its crop
 * request.
 */
package com.mobile.android.kidojo

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.StorageMetadata
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.mobile.android.kidojo.activities.AppSettingsActivity
import com.mobile.android.kidojo.activities.AssignmentActivity
import com.mobile.android.kidojo.activities.AuthenticationChooserActivity
import com.mobile.android.kidojo.activities.EventsActivity
import com.mobile.android.kidojo.activities.HomeActivity
import com.mobile.android.kidojo.activities.KidsProfileActivity
import com.mobile.android.kidojo.activities.NoticesActivity
import com.mobile.android.kidojo.activities.SettingsActivity
import com.mobile.android.kidojo.adapter.ActivitiesAdapter
import com.mobile.android.kidojo.fragments.KidsProfileFragment
import com.mobile.android.kidojo.models.ActionType
import com.mobile.android.kidojo.models.Profile
import com.mobile.android.kidojo.util.ActionListner
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The parent's school tab and diary, kids profile, my profile, app settings, drawer and sign out. */
class ParentTest : AppTest() {

    /**
     * A getter rather than a stored value, so each use asks `FirebaseDatabase` afresh and no
     * reference is kept in the field.
     */
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * Also re-read on every use, through the app's `graph`, so tests upload to the same storage
     * root the app reads from.
     */
    private val storage get() = graph.firebaseDatabaseHelper.storageReference

    /** The backend stand-in over HTTP, as the app's calls reach it. */
    private fun http(method: String, path: String, body: String? = null): JsonElement {
        // The path is appended to `baseUrl` as given, so callers pass it with no leading slash and
        // with any query string already built.
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Output is enabled only when there is a body; without one, such as for the GETs here, the
        // request carries no payload.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // `use` closes the stream, ending the JSON body before the response is read.
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the input stream sends the request and waits for the reply. For an error status,
        // `HttpURLConnection` throws here instead of returning JSON. The result may be an object
        // or an array, and callers pick which.
        return JsonParser().parse(c.inputStream.reader().readText())
    }

    /**
     * Tests read `userId`, the names, gender and `profileImageUrl` off this record.
     */
    private fun backendUser(email: String) = http("GET", "app-user/user?email_address=$email").asJsonObject

    /**
     * Lists every student of the parent and keeps the one with that `studentId`. `single` throws
     * on no match or on several, so a missing record fails the test at once.
     */
    private fun student(parentId: String, id: String) = http("GET", "students/?parentId=$parentId").asJsonArray
        .map { it.asJsonObject }.single { it["studentId"].asString == id }

    /** Registers [email] as registration leaves an app user (its Firebase profile, POST /app-user/), after signing it in. */
    private fun register(email: String, phone: String, type: String) {
        // Signing in first sets `currentUser`, whose uid keys both the Firebase profile and the
        // backend record; the `!!` throws if the sign-in did not take.
        signIn(email)
        val id = FirebaseAuth.getInstance().currentUser!!.uid
        db.child("profiles/$id").setValue(Profile(id, "", 1L, id, email, "", ""))
        // `userId` ties the backend record to the Firebase uid, so a later `backendUser(email)`
        // yields the id that `home` uses for the photo path.
        http("POST", "app-user/", """{"deviceId":"d","emailAddress":"$email","phoneNumber":"$phone",
            "profileType":"$type","userId":"$id"}""")
    }

    /** The app user's profile photo; then [start] leads home, where the Firebase profile is read. */
    private fun home(email: String = FirebaseAuth.getInstance().currentUser!!.email!!, start: () -> Activity = { launch() }): HomeActivity {
        // The photo key is the backend `userId` looked up by email, so the user must already exist
        // in the backend, seeded or through `register`.
        val id = backendUser(email)["userId"].asString
        // Uploaded before `start` runs, so the image is already in storage when home loads it.
        storage.child("profileImages/$id").putBytes(png(8), StorageMetadata.Builder().build())
        // `next` takes the activity that `start`'s result launched; the cast fails the test if
        // that is not home.
        val home = next(start()) as HomeActivity
        // The Firebase profile reaches the session asynchronously; later reads of
        // `sessionManager.profile`, such as its `profileId`, rely on this wait.
        waitFor("Firebase profile") { graph.sessionManager.profile != null }
        return home
    }

    /** An activity as the teacher's forms post it, through the app's own FirebaseDatabaseHelper. */
    private fun post(type: ActionType, date: Long, notes: String, text: String = "", student: String = "student2", image: String = "") {
        // The bytes go up first, so the activity's URL points at an object that already exists.
        if (image.isNotEmpty()) storage.child("images/$image").putBytes(png(12), StorageMetadata.Builder().build())
        // Set only by `onSuccess`. A failure leaves it false, so the wait below is never met.
        var done = false
        // Built with an empty id and one student mapped to a name. When there is an image, its URL
        // is the storage reference's string form; otherwise it is empty. The last argument, false,
        // is the status that `status` later reads.
        graph.firebaseDatabaseHelper.createActivity(com.mobile.android.kidojo.models.Activity("", mapOf(student to "Kid"),
            date, notes, type, text, image, if (image.isEmpty()) "" else storage.child("images/$image").toString(),
            "teacher1", "Kid", false), object : ActionListner {
            override fun onSuccess(activity: com.mobile.android.kidojo.models.Activity) { done = true }
            override fun onFailure() {}
        })
        waitFor("activity posted") { done }
    }

    /**
     * Picks the one stored activity of that type and returns its raw `status`. `single` requires
     * each type to appear once in the data when this is called.
     */
    @Suppress("UNCHECKED_CAST")
    private fun status(type: ActionType) = (read("activities") as Map<String, Map<String, Any>>).values
        .single { it["activityType"] == type.name }["status"]

    /**
     * Without a measure and layout, `RecyclerView` binds no holders,
     * `findViewHolderForAdapterPosition` returns null and the cast fails.
     */
    private fun rows(list: RecyclerView): List<ActivitiesAdapter.Holder> {
        // At 20000 pixels tall, every row in these short lists fits, so every position gets a
        // holder.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        // A list with no adapter yet gives an empty result instead of throwing.
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it) as ActivitiesAdapter.Holder }
    }

    /**
     * `performIdentifierAction` runs the menu item's action as a tap would, without the drawer
     * being opened.
     */
    private fun drawer(home: HomeActivity, item: Int) =
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)

    /** Taps the Diary card [card] and returns the screen it opens. */
    private fun diary(home: HomeActivity, card: Int): AssignmentActivity {
        // The card must already be on screen, which callers ensure by waiting after tapping the
        // diary button.
        home.findViewById<View>(card).performClick()
        return next(home) as AssignmentActivity
    }

    /** Crops a fresh picture for [screen]'s request and hands the result back; returns the cropped file. */
    private fun crop(screen: Activity, button: Int): File? {
        // Set before the cropper opens so that it takes this picture; the file holds a fresh PNG.
        CropImage.nextPick = Uri.fromFile(File.createTempFile("pick", ".png").apply { writeBytes(png(40)) })
        // The caller must have tapped the photo first, so the screen has already asked for a crop;
        // this is the intent of that request.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val cropper = open<Activity>(request)
        // Cleared so that a later cropper does not pick the same file.
        CropImage.nextPick = null
        // `button1` confirms the crop and `button2` cancels it, as the tests use them.
        cropper.findViewById<View>(button).performClick()
        val result = shadowOf(cropper).resultIntent
        // Passes the cropper's code and intent back to the screen as the answer to its own
        // request.
        shadowOf(screen).receiveResult(request, shadowOf(cropper).resultCode, result)
        // A cancelled crop gives no result intent, so null is returned; otherwise the result is
        // the cropped image file.
        return result?.let { CropImage.getActivityResult(it).uri.path?.let(::File) }
    }

    @Test
    fun schoolTabShowsChildActivitiesAndDiary() {
        // The child's avatar goes up under a storage name, and the student record is pointed at
        // that name.
        storage.child("profileImages/liam").putBytes(png(16), StorageMetadata.Builder().build())
        http("POST", "students/student2/", """{"profileImageUrl":"liam"}""")
        // Six activities are posted at times 1000 to 4000. The last one belongs to another
        // student, so it must not show in this child's tab.
        post(ActionType.FOOD, 1_000, "Rice and peas")
        post(ActionType.PHOTO, 3_000, "At the sandpit", image = "sand")
        post(ActionType.ASSIGNMENT, 2_000, "Count to ten", text = "Counting")
        post(ActionType.EVENT, 2_500, "Sports day")
        post(ActionType.NOTICE, 1_500, "Closed on Monday")
        post(ActionType.FOOD, 4_000, "Emma's lunch", student = "student1")
        signIn(PARENT)
        val home = home()
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_school
        waitFor("child") { home.findViewById<TextView>(R.id.name)?.text?.toString() == "Liam" }
        waitFor("avatar") { home.findViewById<ImageView>(R.id.avatar_image).drawable is BitmapDrawable }
        val list = home.findViewById<RecyclerView>(R.id.activities)
        waitFor("activities") { list.adapter != null }
        // Only the photo (3000) and the food (1000) reach this list, newest first. Assignment,
        // event and notice appear only in the diary, and the destructuring relies on this order.
        val (photo, food) = rows(list).also { assertEquals(2, it.size) }
        assertEquals(listOf("School shared Liam's photo.", "At the sandpit", "Liam had food.", "Rice and peas"),
            listOf(photo.authorName.text, photo.description.text, food.authorName.text, food.description.text).map { it.toString() })
        // The expected text formats the same millisecond with the JVM's default zone and locale.
        assertEquals(SimpleDateFormat("dd MMM yyyy hh:mm a").format(Date(3_000)), photo.createDateText.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.colorPhoto), photo.avatarImage.backgroundTintList!!.defaultColor)
        // Only the photo row shows media, and a food row has no switch.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(photo.mediaImage.visibility, food.mediaImage.visibility, food.switch.visibility))
        waitFor("activity image") { photo.mediaImage.drawable is BitmapDrawable }

        home.findViewById<View>(R.id.diaryButton).performClick()
        waitFor("diary") { home.findViewById<View>(R.id.assignment) != null }
        // Each entry holds a card, a type, a title and a switch label. Destructuring a `List<Any>`
        // loses the types, hence the casts below.
        for ((card, type, title, label) in listOf(
            listOf(R.id.assignment, ActionType.ASSIGNMENT, "Assignment on Counting", "Done?"),
            listOf(R.id.event, ActionType.EVENT, "School added a event.", "Joining?"))) {
            val screen = diary(home, card as Int)
            val row = rows(screen.findViewById(R.id.activities)).single()
            assertEquals(listOf(title, label, false), listOf(row.authorName.text.toString(), row.switch.text.toString(), row.switch.isChecked))
            // Tapping the switch must write `status` true for that activity.
            row.switch.performClick()
            waitFor("$type status stored") { status(type as ActionType) == true }
        }
        // Notices open their own screen, with no switch, and their status stays false.
        val notices = diary(home, R.id.notice)
        assertTrue(notices is NoticesActivity)
        val notice = rows(notices.findViewById(R.id.activities)).single()
        assertEquals("Closed on Monday", notice.description.text.toString())
        assertEquals(View.GONE, notice.switch.visibility)
        assertEquals(false, status(ActionType.NOTICE))
    }

    @Test
    fun schoolTabEmptyStates() {
        // James's child has no activities yet; his diary lists are empty.
        signIn(PARENT)
        val home = home()
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_school
        // A lambda, so that each poll looks up the tab's views again; they exist only after the
        // tab has been built.
        val tab = { home.findViewById<View>(R.id.scrollView) }
        waitFor("no activities") { tab()?.findViewById<TextView>(R.id.errorText)?.text == "No Activities Found." }
        assertEquals(View.VISIBLE, tab().findViewById<View>(R.id.errorText).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.activities).visibility)
        home.findViewById<View>(R.id.diaryButton).performClick()
        waitFor("diary") { home.findViewById<View>(R.id.event) != null }
        val events = diary(home, R.id.event)
        assertTrue(events is EventsActivity)
        // The adapter is set even when there is nothing to list, so `!!` holds and the count is
        // zero.
        assertEquals(0, events.findViewById<RecyclerView>(R.id.activities).adapter!!.itemCount)

        // A parent the school has no record of has no children.
        register("nina.parent@example.com", "+15550199001", "PARENT")
        val other = home()
        other.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_school
        waitFor("error text") { other.findViewById<View>(R.id.errorText)?.visibility == View.VISIBLE }
        assertEquals("No child found for this profile.", other.findViewById<TextView>(R.id.errorText).text.toString())
        assertEquals("", other.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun schoolTabLeftBeforeTheChildComes() {
        signIn(PARENT)
        val home = home()
        val navigation = home.findViewById<BottomNavigationView>(R.id.navigation)
        // Inside the block, the school tab and its diary are opened and then left for the connect
        // tab. After the block, `runFor(1000)` lets time pass before checking that home has not
        // finished.
        whileBackendBusy {
            navigation.selectedItemId = R.id.navigation_school
            waitFor("school tab") { home.findViewById<View>(R.id.diaryButton) != null }
            home.findViewById<View>(R.id.diaryButton).performClick()
            waitFor("diary") { home.findViewById<View>(R.id.event) != null }
            navigation.selectedItemId = R.id.navigation_connect
            waitFor("connect tab") { home.findViewById<View>(R.id.diaryButton) == null }
        }
        runFor(1000)
        assertFalse(home.isFinishing)
    }

    @Test
    fun kidsProfileTabsAndPhoto() {
        // The backend holds two children for this parent, which become the two tabs.
        register("sofia.jones@example.com", "+15550100031", "PARENT")
        val home = home()
        drawer(home, R.id.kidsProfile)
        val kids = next(home) as KidsProfileActivity
        val tabs = kids.findViewById<TabLayout>(R.id.tab)
        waitFor("tabs") { tabs.tabCount == 2 }
        assertEquals(listOf("Ava", "Noah"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        // Moving to the second page makes the pager create its fragment as well.
        kids.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitFor("pages") { kids.supportFragmentManager.fragments.filterIsInstance<KidsProfileFragment>().size == 2 }
        // The page is chosen by first name rather than by index, since the fragment list's order
        // is not tied to the tabs.
        val page = kids.supportFragmentManager.fragments.filterIsInstance<KidsProfileFragment>()
            .map { it.requireView() }.single { it.findViewById<TextView>(R.id.firstNameEdit).text == "Noah" }
        assertEquals(listOf("Jones", "Male", "2018-06-30", "Tulips"),
            listOf(R.id.lastNameEdit, R.id.genderEdit, R.id.dob, R.id.section).map { page.findViewById<TextView>(it).text.toString() })

        // A cancelled crop uploads nothing.
        val photo = page.findViewById<ImageView>(R.id.profileImage)
        photo.performClick()
        crop(kids, android.R.id.button2)
        // One pass of waiting with an always-true condition, so that anything the cancel queued
        // has run before the checks.
        waitFor { true }
        assertEquals(View.GONE, page.findViewById<View>(R.id.imageProgressBar).visibility)
        // Gson's `get` returns null for an absent key, so this checks that no photo key was
        // written.
        assertNull(student("parent3", "student4")["profileImageUrl"])

        photo.performClick()
        val cropped = crop(kids, android.R.id.button1)!!
        waitFor("photo saved") { ShadowToast.getTextOfLatestToast() == "Updated profile image Successfully." }
        // The photo is stored under the key the backend now holds for this student.
        val key = student("parent3", "student4")["profileImageUrl"].asString
        assertArrayEquals(cropped.readBytes(), storage.child("profileImages/$key").bytes())
        assertEquals(View.GONE, page.findViewById<View>(R.id.imageProgressBar).visibility)
        waitFor("new photo shows") { photo.drawable is BitmapDrawable }
    }

    @Test
    fun myProfileShowsEditsAndPhoto() {
        signIn(PARENT)
        val home = home()
        drawer(home, R.id.profile)
        val screen = next(home) as SettingsActivity
        val first = screen.findViewById<EditText>(R.id.firstNameEdit)
        val gender = screen.findViewById<Spinner>(R.id.genderEdit)
        assertEquals(listOf("James", "Smith", PARENT, "+15550100021", "Male"), listOf(first.text,
            screen.findViewById<EditText>(R.id.lastNameEdit).text, screen.findViewById<TextView>(R.id.email).text,
            screen.findViewById<TextView>(R.id.mobileNumber).text, gender.selectedItem).map { it.toString() })

        screen.findViewById<View>(R.id.profileImage).performClick()
        val cropped = crop(screen, android.R.id.button1)!!
        waitFor("photo saved") { ShadowToast.getTextOfLatestToast() == "Photo Update Successful." }
        // Your own photo is keyed by the Firebase `profileId` and not by a backend key.
        val id = graph.sessionManager.profile!!.profileId
        assertArrayEquals(cropped.readBytes(), storage.child("profileImages/$id").bytes())
        val url = storage.child("profileImages/$id").toString()
        // The profile's `photoUrl` is the storage reference's string form, the same value later
        // sent to the backend.
        assertEquals(url, read("profiles/$id/photoUrl"))

        // The padded name must be saved trimmed, as `Jim`, and spinner index 1 must be saved as
        // `Female`.
        first.setText(" Jim ")
        gender.setSelection(1)
        shadowOf(screen).clickMenuItem(R.id.save)
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "Profile updated successfully." }
        val user = backendUser(PARENT)
        assertEquals(listOf("Jim", "Smith", "Female", url),
            listOf("firstName", "lastName", "gender", "profileImageUrl").map { user[it].asString })
        assertEquals("Jim", graph.sessionManager.userProfile!!.firstName)

        // With no profile in the session there is nothing to save, and the screen is freed again.
        graph.sessionManager.userProfile = null
        shadowOf(screen).clickMenuItem(R.id.save)
        // The save step blocks touches while it runs; clearing `FLAG_NOT_TOUCHABLE` shows that the
        // screen was released even though nothing was saved.
        waitFor("screen freed") { screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun appSettingsLinksAndVersion() {
        signIn(PARENT)
        val home = home()
        drawer(home, R.id.settings)
        val screen = next(home) as AppSettingsActivity
        assertEquals("Version 1.0.3-prod", screen.findViewById<TextView>(R.id.version).text.toString())
        // Reads the next started activity at each call and renders its action and data for
        // comparison.
        val started = { shadowOf(screen).nextStartedActivity.let { "${it.action} ${it.data}" } }
        screen.findViewById<View>(R.id.privacyPolicy).performClick()
        assertEquals("${Intent.ACTION_VIEW} http://company.example/privacy-policy/", started())

        // Only a browser: market:// finds no handler and the web address opens.
        shadowOf(app).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=com.mobile.android.kidojo"
        val market = "market://details?id=com.mobile.android.kidojo"
        // Registers a handler for exactly this VIEW intent and URL, so the package manager
        // resolves it.
        fun handles(url: String, app: String) = shadowOf(this.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "$app.View" } })
        // Only the web address is handled here, so the `market` intent finds no handler and the
        // web address opens.
        handles(web, "com.example.browser")
        screen.findViewById<View>(R.id.rateUs).performClick()
        assertEquals("${Intent.ACTION_VIEW} $web", started())
        // With a store app, market:// opens it.
        handles(market, "com.example.store")
        screen.findViewById<View>(R.id.rateUs).performClick()
        assertEquals("${Intent.ACTION_VIEW} $market", started())
    }

    @Test
    fun drawerHeaderAndSignOut() {
        // James signs in through the chooser, as the app's start offers.
        GoogleSignIn.nextEmail = PARENT
        // The custom start goes through the chooser's sign-in. It returns the chooser, so `home`
        // takes the activity that the chooser started.
        val home = home(PARENT) {
            val chooser = next(launch()) as AuthenticationChooserActivity
            chooser.findViewById<View>(R.id.signInButton).performClick()
            val picker = shadowOf(chooser).nextStartedActivity
            // `button1` confirms the picked account, and its result is handed back to the chooser.
            val account = open<Activity>(picker).apply { findViewById<View>(android.R.id.button1).performClick() }
            shadowOf(chooser).receiveResult(picker, shadowOf(account).resultCode, shadowOf(account).resultIntent)
            chooser
        }

        // `android.R.id.home` is the toolbar's navigation button, which opens the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home)
        // The drawer slides in as frames are drawn; Robolectric draws none, so each frame's scroll step is run here.
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer)
        waitFor("drawer open") {
            // Each poll moves the main looper ahead 16 ms, roughly one frame, before the drawer's
            // scroll step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
            drawer.isDrawerOpen(Gravity.START)
        }
        assertEquals("James", home.findViewById<TextView>(R.id.profileName).text.toString())
        assertEquals(PARENT, home.findViewById<TextView>(R.id.profileEmail).text.toString())
        waitFor("header photo") { home.findViewById<ImageView>(R.id.img_profile).drawable is BitmapDrawable }
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        // A parent's drawer offers Kids Profile.
        assertTrue(menu.findItem(R.id.kidsProfile).isVisible)

        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_school
        // Both of the tab's child lookups have answered: the child's name and the empty activities list show.
        waitFor("children fetched") {
            home.findViewById<TextView>(R.id.name)?.text?.isNotEmpty() == true &&
                home.findViewById<View>(R.id.scrollView)?.findViewById<TextView>(R.id.errorText)?.text == "No Activities Found."
        }
        // Sign-out must finish home and open the chooser. It also ends the Firebase and Google
        // sessions, empties the session and student cache, and leaves a fresh launch at the
        // chooser.
        drawer(home, R.id.sign_out)
        assertTrue(next(home) is AuthenticationChooserActivity)
        assertTrue(home.isFinishing)
        assertEquals("Sign Out Successful.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertNull(graph.sessionManager.userProfile)
        assertNull(graph.sessionManager.profile)
        assertTrue(graph.userProfileLocalRepository.students.isEmpty())
        assertTrue(next(launch()) is AuthenticationChooserActivity)

        // A USER profile has no children: its drawer has no Kids Profile.
        register("aunt.user@example.com", "+15550199002", "USER")
        val user = home()
        assertFalse(user.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.kidsProfile).isVisible)
    }
}
