/*
 * Base class for the app tests. Each test runs the real KiddojoApplication under Robolectric, with
 * one BackendServer started for the whole run, and resets the Firebase database, storage and auth
 * before it starts. Screens run on the main looper, so waitFor, runFor and next idle that looper
 * in short steps while the IO and network threads finish. Exceptions that nothing caught, on any
 * thread, are collected and fail the test once it ends. The other helpers cover steps the tests
 * repeat: signing in through the account picker, reading stored values, building images and
 * bringing up each screen that is started.
 */
package com.mobile.android.kidojo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.google.android.gms.auth.api.signin.AccountPickerActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.JsonParser
import com.mobile.android.kidojo.activities.SplashActivity
import com.mobile.android.kidojo.application.KiddojoApplication
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app as its launcher starts it: KiddojoApplication, SplashActivity and the screens it
 * opens, against the stand-ins of stubs/ and the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Built on first use and shared by every test in the JVM; its URL goes into a system
         * property before anything reads it, and resetStandIns calls reset on it before each test.
         */
        val backend: BackendServer by lazy {
            BackendServer().also { System.setProperty(BackendServer.URL_PROPERTY, it.start()) }
        }
        /**
         * The accounts tests sign in with; seedName looks each one up among the seed's teachers
         * and parents to get its display name.
         */
        const val TEACHER = "grace.teacher@example.com"
        const val PARENT = "james.parent@example.com"
        const val NEW_PARENT = "olivia.parent@example.com"
        const val STRANGER = "stranger@example.com"
    }

    /**
     * Read on every access, because Robolectric creates a fresh application for each test.
     */
    val app: KiddojoApplication get() = RuntimeEnvironment.getApplication() as KiddojoApplication
    val graph: Graph get() = app.graph

    /** Exceptions no code caught, on any thread: on a device each one ends the app. */
    private val crashes = Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun resetStandIns() {
        // All resets run before any screen of the test exists; FeedTest, for one, relies on the
        // feed being empty before it seeds posts.
        backend.reset()
        FirebaseDatabase.reset()
        FirebaseStorage.reset()
        FirebaseAuth.getInstance().signOut()
        // Replaces the default handler, so a crash on a background thread is recorded instead of
        // ending the run; noCrash then checks the list.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    @After
    fun noCrash() {
        // The handler is cleared first, so a failing assertion below does not leave it collecting
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Comparing with an empty list, instead of checking isEmpty, makes a failure print each
        // recorded throwable.
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    /** Idles the main looper until [done] holds, while the IO and OkHttp threads work. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline is checked only after done, so a condition that turns true on the last poll
        // still passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Because it idles first, even waitFor { true } runs every task already queued on the
            // main thread, and tests use that to flush clicks and callbacks.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Sleeping instead of spinning gives the IO dispatcher and OkHttp threads time to post
            // their results.
            Thread.sleep(10)
        }
    }

    /** Idles the main looper for [ms] while the background threads work. */
    fun runFor(ms: Long) {
        // Unlike waitFor, this always runs the full ms, with no condition that ends it early.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs [block] while the backend stand-in holds each request it gets, as a slow server does. */
    fun <T> whileBackendBusy(block: () -> T): T = synchronized(backend) { block() }

    /** Runs [block] while the backend stand-in is down, then starts it again (from its seed) where it was. */
    fun <T> whileBackendDown(block: () -> T): T {
        // The port is kept so that the restarted server answers at the URL already stored in the
        // system property.
        val port = java.net.URL(backend.baseUrl).port
        backend.stop()
        try {
            return block()
        } finally {
            // This runs in finally, so the backend is back for later tests even when block throws.
            backend.start(port)
        }
    }

    /** Signs [email] in as an earlier Google sign-in left it: the account the picker returns, signed in to Firebase. */
    fun signIn(email: String) {
        // The picker returns whatever email and name are set here, so they must be set before the
        // picker is built.
        GoogleSignIn.nextEmail = email
        GoogleSignIn.nextDisplayName = seedName(email)
        val picker = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()
        // Tapping button1 finishes the picker with a result intent, which the next line reads.
        picker.findViewById<View>(android.R.id.button1).performClick()
        val account = GoogleSignIn.getSignedInAccountFromIntent(shadowOf(picker).resultIntent).result
        // The account's idToken becomes the Firebase credential; sign-in completes asynchronously,
        // hence the wait below.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        waitFor("sign-in") { FirebaseAuth.getInstance().currentUser?.email == email }
    }

    /** The name of the backend seed's person with [email], which their Google account shows. */
    private fun seedName(email: String): String {
        // The seed file is parsed on every call; PARENT, for example, resolves to its first and
        // last name joined by a space, and an email with no match falls back to Test User.
        val seed = File(BackendServer.DEFAULT_SEED).reader().use { JsonParser().parse(it).asJsonObject }
        // Teachers are searched before parents, and the first match wins.
        return (seed.getAsJsonArray("teachers") + seed.getAsJsonArray("parents")).map { it.asJsonObject }
            .firstOrNull { it["emailAddress"].asString == email }
            ?.let { "${it["firstName"].asString} ${it["lastName"].asString}" } ?: "Test User"
    }

    /** The value at [path] in the database stand-in, read as the app reads it. */
    fun read(path: String): Any? {
        var value: Any? = null
        // read is set on cancel as well, so a refused read returns null instead of timing out.
        var read = false
        FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            // snapshot.value holds plain maps, strings, longs and booleans, which is why callers
            // cast it to Map.
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; read = true }
            override fun onCancelled(error: DatabaseError) { read = true }
        })
        // The listener fires on the main thread, so waitFor has to idle it before the flag can
        // change.
        waitFor("read $path") { read }
        return value
    }

    /** A plain picture, as PNG bytes. */
    fun png(width: Int, height: Int = width): ByteArray = ByteArrayOutputStream().also {
        // ImageIO writes the image into the stream as PNG; from one call to the next, only the
        // requested size differs.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Starts the launcher activity, as the device does. */
    fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** The next screen [from] starts, waited for and brought up. */
    fun next(from: Activity, timeoutMs: Long = 10_000): Activity {
        // The intent is captured inside the poll, because nextStartedActivity removes the intent
        // it returns.
        var intent: Intent? = null
        waitFor("a screen after ${from.javaClass.simpleName}", timeoutMs) {
            // Each poll moves the main clock on by 100 ms, so a start that was posted with a delay
            // still happens.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        // open builds the screen from this intent, so its extras reach it.
        return open(intent!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        // The class comes from the intent's explicit component; an implicit intent has none and
        // fails here.
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup runs create, start and resume, so the returned screen is ready to be clicked.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
