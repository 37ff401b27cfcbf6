/*
 * Drives the app in Robolectric from its launcher, against AppTest's local backend, through the
 * start routing, the offline and unreachable-server dialogs, Google sign-in and phone registration
 * with an SMS code. AppTest's launch, next and waitFor move the test from screen to screen. The
 * helpers at the bottom script the user's taps: choosing an account, sending a number, entering a
 * code, and reading or pressing dialog buttons. Sign-in and the phone step are steered through
 * settable statics on GoogleSignIn, GoogleApiAvailability and PhoneAuthProvider. Any static a test
 * changes is restored in a finally block so later tests start from the default.
 */
package com.mobile.android.kidojo

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.storage.FirebaseStorage
import com.hbb20.CountryCodePicker
import com.mobile.android.kidojo.activities.AuthenticationChooserActivity
import com.mobile.android.kidojo.activities.HomeActivity
import com.mobile.android.kidojo.activities.SendCodeActivity
import com.mobile.android.kidojo.activities.SplashActivity
import com.mobile.android.kidojo.activities.TeacherHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** The start, Google sign-in and registration, each from the launcher. */
class StartAndSignInTest : AppTest() {

    @Test
    fun startRoutesEachUserToTheirScreen() {
        // With no account signed in, the start screen leads to the sign-in chooser.
        assertTrue(next(launch()) is AuthenticationChooserActivity)
        signIn(TEACHER)
        assertTrue(next(launch()) is TeacherHomeActivity)
        signIn(PARENT)
        assertTrue(next(launch()) is HomeActivity)

        // A signed-in account that still has to register is sent to SendCodeActivity as a PARENT,
        // with registerUser true and a token already stored.
        signIn(NEW_PARENT)
        val confirm = next(launch()) as SendCodeActivity
        assertEquals("PARENT", confirm.intent.getStringExtra("profileType"))
        assertEquals(true, graph.sessionManager.userProfile?.registerUser)
        assertTrue(graph.sessionManager.authToken!!.isNotEmpty())

        // An account the backend does not know ends up back on the chooser.
        signIn(STRANGER)
        assertTrue(next(launch()) is AuthenticationChooserActivity)
    }

    @Test
    fun startOfflineAndServerDownOfferRetry() {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network info is kept so the test can go back online before pressing Retry.
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // A null active network is what the start screen treats as offline.
        cm.setActiveNetworkInfo(null)
        val offline = launch()
        assertEquals("Hmm... it looks like you're offline.", message(dialog()))
        // The network must be back before Retry, or the relaunched splash would show the offline
        // dialog again.
        cm.setActiveNetworkInfo(network)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        // Retry finishes the offline splash and starts a fresh SplashActivity, which then routes
        // as usual.
        assertTrue(offline.isFinishing)
        val again = next(offline)
        assertTrue(again is SplashActivity)
        assertTrue(next(again) is AuthenticationChooserActivity)

        signIn(TEACHER)
        // Binding port 0 and closing the socket at once yields a loopback port that nothing
        // listens on, so connections are refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Only launches made inside this try see the refused port. The finally block points the
        // property back at the running backend.
        System.setProperty(BackendServer.URL_PROPERTY, "http://127.0.0.1:$closedPort/")
        try {
            val splash = launch()
            // The refusal arrives after a network attempt, so the dialog is waited for rather than
            // checked at once.
            waitFor("snag") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val snag = dialog()
            assertEquals("We are unable to connect to server.", message(snag))
            click(snag, DialogInterface.BUTTON_POSITIVE)
            // The retry's dialog is a new instance, hence the identity check against the first
            // one.
            waitFor("retry") { ShadowDialog.getLatestDialog() !== snag && ShadowDialog.getLatestDialog()?.isShowing == true }
            // The negative button gives up and closes the splash.
            click(dialog(), DialogInterface.BUTTON_NEGATIVE)
            assertTrue(splash.isFinishing)
        } finally {
            System.setProperty(BackendServer.URL_PROPERTY, backend.baseUrl)
        }
    }

    @Test
    fun startLeftBeforeTheProfileComesOpensNothing() {
        signIn(PARENT)
        // The splash is destroyed while its profile request is still pending at the backend.
        val splash = whileBackendBusy {
            Robolectric.buildActivity(SplashActivity::class.java).setup().also {
                // The token is stored by the time the profile is being fetched, which marks the
                // moment to leave.
                waitFor("profile asked") { graph.sessionManager.authToken != null }
                it.destroy()
            }.get()
        }
        // Time is let run so the late response can arrive; it must start no screen.
        runFor(1000)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun googleSignInOpensTheProfilesHome() {
        val chooser = next(launch()) as AuthenticationChooserActivity
        val home = chooseAccount(chooser, TEACHER, "Grace Miller")
        assertTrue(home is TeacherHomeActivity)
        // Success is reported by toast, and the Firebase user, token and teacher id all come from
        // the chosen account.
        assertEquals("Google Sign In Success.", ShadowToast.getTextOfLatestToast())
        assertEquals(TEACHER, FirebaseAuth.getInstance().currentUser?.email)
        assertTrue(graph.sessionManager.authToken!!.contains(TEACHER))
        assertEquals("teacher1", graph.sessionManager.userProfile?.teacherId)
        // The Firebase profile name is written after the home opens, so it is waited for.
        waitFor("firebase profile") { graph.sessionManager.profile?.name == "Grace Miller" }
        // Routing to a home screen finishes the chooser.
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun googleSignInFailuresAndUnknownAccount() {
        val chooser = next(launch()) as AuthenticationChooserActivity
        val button = chooser.findViewById<View>(R.id.signInButton)
        // This result code makes the app refuse to sign in. The finally block restores SUCCESS for
        // the rest of the test and for later tests.
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        try {
            button.performClick()
            assertEquals("Please update Google Play services.", ShadowToast.getTextOfLatestToast())
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Google Play services"))
            assertNull(shadowOf(chooser).nextStartedActivity)
        } finally {
            GoogleApiAvailability.availability = ConnectionResult.SUCCESS
        }

        button.performClick()
        // The button stays disabled while the account picker is open, which prevents a second
        // sign-in from starting.
        assertFalse(button.isEnabled)
        val request = shadowOf(chooser).nextStartedActivity
        val picker = open<Activity>(request)
        // button2 dismisses the picker without choosing, and its result is handed back by hand.
        picker.findViewById<View>(android.R.id.button2).performClick()
        shadowOf(chooser).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // A cancelled pick re-enables the button and leaves nobody signed in.
        assertTrue(button.isEnabled)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // An account the school does not know (400) confirms a profile as PARENT; Back signs out.
        val confirm = chooseAccount(chooser, STRANGER, "sam stranger") as SendCodeActivity
        assertEquals("PARENT", confirm.intent.getStringExtra("profileType"))
        // The lower-case display name given to the picker comes back capitalised word by word in
        // the greeting.
        assertEquals("Welcome Sam Stranger", confirm.findViewById<TextView>(R.id.greeting).text.toString())
        // The chooser stays open under the confirm screen, unlike the home-screen routes.
        assertFalse(chooser.isFinishing)
        // Back from the confirm screen signs out of both Firebase and Google and finishes the
        // screen.
        confirm.onBackPressed()
        waitFor("sign-out") { FirebaseAuth.getInstance().currentUser == null }
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertTrue(confirm.isFinishing)
    }

    @Test
    fun registrationCreatesTheParent() {
        // From the README start's state: Olivia's Google account signed in earlier.
        signIn(NEW_PARENT)
        val confirm = next(launch()) as SendCodeActivity
        assertEquals("Welcome Olivia Brown", confirm.findViewById<TextView>(R.id.greeting).text.toString())
        // Ten digits with the US country code form a valid number and bring up the code fragment.
        val verify = sendCode(confirm, "2015550123")
        // The code that was last sent is entered, which is the successful path.
        enterCode(verify, PhoneAuthProvider.lastSentCode!!)
        // The longer wait covers the photo upload and backend writes that come before the home
        // screen.
        assertTrue(next(confirm, 20_000) is HomeActivity)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The photo object is stored under profileImages by Firebase uid, and that path is shared
        // by the database profile and the backend record.
        val photo = "gs://your-project-id.appspot.com/profileImages/$uid"
        // The uploaded object holds bytes; only its first byte is compared.
        assertEquals(0xFF.toByte(), FirebaseStorage.objects[photo]!![0])
        val profile = read("profiles/$uid") as Map<*, *>
        assertEquals(NEW_PARENT, profile["email"])
        assertEquals(photo, profile["photoUrl"])
        // The backend record is read directly over HTTP to check what registration wrote.
        val user = JSONObject(URL("${backend.baseUrl}app-user/user?email_address=$NEW_PARENT").readText())
        assertFalse(user.getBoolean("registerUser"))
        // The number is stored with the country prefix: "2015550123" with US becomes
        // "+12015550123".
        assertEquals("+12015550123", user.getString("phoneNumber"))
        assertEquals("parent1", user.getString("parentId"))
        assertEquals(photo, user.getString("profileImageUrl"))
        assertEquals(uid, user.getString("userId"))
    }

    @Test
    fun registrationRefusesMistakesAndUsedNumber() {
        // Someone else already uses the number Olivia will enter.
        val post = URL("${backend.baseUrl}app-user/").openConnection() as HttpURLConnection
        // This POST stores another user with the very number entered later, so registration must
        // hit the backend's duplicate check.
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use {
            it.write("""{"deviceId":"d9","emailAddress":"sofia.jones@example.com","phoneNumber":"+12015550123","profileType":"PARENT"}""".toByteArray())
        }
        assertEquals(201, post.responseCode)

        // The account is chosen from the chooser, which puts it through the Google sign-in flow.
        val confirm = chooseAccount(next(launch()) as AuthenticationChooserActivity, NEW_PARENT, "Olivia Brown")
            as SendCodeActivity
        // Her account photo can no longer be fetched: she registers without one.
        app.cacheDir.listFiles { f -> f.name.startsWith("google_account_") }!!.forEach { it.delete() }
        val phone = confirm.findViewById<EditText>(R.id.phoneText)
        confirm.findViewById<CountryCodePicker>(R.id.ccp).setCountryForNameCode("US")
        // Six digits are no valid US number: a toast, and no code fragment is added.
        phone.setText("555010")
        confirm.findViewById<Button>(R.id.submit).performClick()
        assertEquals("Enter a valid phone number.", ShadowToast.getTextOfLatestToast())
        assertNull(confirm.supportFragmentManager.findFragmentByTag("verifyCode"))

        var verify = sendCode(confirm, "2015550123")
        // Five digits are refused on length before any check of the code.
        enterCode(verify, "12345")
        assertEquals("Please enter a 6 digit OTP code.", ShadowToast.getTextOfLatestToast())
        val code = PhoneAuthProvider.lastSentCode!!
        // A wrong six-digit code is picked that cannot equal the real one: if the real code is
        // "000000", "111111" is used.
        enterCode(verify, if (code == "000000") "111111" else "000000")
        waitFor("invalid code") { ShadowToast.getTextOfLatestToast() == "Invalid code. Please Try Again." }
        // The correct code gets past phone verification, and the backend's 409 message is then
        // shown in a dialog.
        enterCode(verify, code)
        waitFor("snag", 20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Email/Mobile number already registered", message(dialog()))
        // The positive button removes the code fragment so the number can be entered again.
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitFor("phone form again") { confirm.supportFragmentManager.findFragmentByTag("verifyCode") == null }

        verify = sendCode(confirm, "2015550123")
        enterCode(verify, PhoneAuthProvider.lastSentCode!!)
        waitFor("snag again", 20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The negative button gives up: the user is signed out of Firebase and Google, and the
        // screen finishes.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        waitFor("sign-out") { FirebaseAuth.getInstance().currentUser == null }
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
        assertTrue(confirm.isFinishing)
        // The backend record still needs registration, since both attempts were refused.
        val user = JSONObject(URL("${backend.baseUrl}app-user/user?email_address=$NEW_PARENT").readText())
        assertTrue(user.getBoolean("registerUser"))
    }

    /** Taps sign-in, picks [email] in the account picker and hands its result back; the next screen. */
    private fun chooseAccount(chooser: AuthenticationChooserActivity, email: String, name: String): Activity {
        // These statics set the account the picker will return, and must be set before the click
        // starts it.
        GoogleSignIn.nextEmail = email
        GoogleSignIn.nextDisplayName = name
        chooser.findViewById<View>(R.id.signInButton).performClick()
        // The picker's start is taken from the shadow and opened by hand, because Robolectric does
        // not run started activities.
        val request = shadowOf(chooser).nextStartedActivity
        val picker = open<Activity>(request)
        // button1 confirms the preset account.
        picker.findViewById<View>(android.R.id.button1).performClick()
        // receiveResult delivers the picker's result to the chooser, which Robolectric does not do
        // on its own.
        shadowOf(chooser).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return next(chooser)
    }

    /** Enters a US number and sends the code; the code screen it shows. */
    private fun sendCode(confirm: SendCodeActivity, number: String): View {
        confirm.findViewById<CountryCodePicker>(R.id.ccp).setCountryForNameCode("US")
        confirm.findViewById<EditText>(R.id.phoneText).setText(number)
        confirm.findViewById<Button>(R.id.submit).performClick()
        // The fragment is added after the send completes, so its view is waited for.
        waitFor("code screen") { confirm.supportFragmentManager.findFragmentByTag("verifyCode")?.view != null }
        val view = confirm.supportFragmentManager.findFragmentByTag("verifyCode")!!.requireView()
        // The prompt repeats the number with the +1 of the chosen country.
        assertEquals("Enter the 6-digit code we sent to +1$number",
            view.findViewById<TextView>(R.id.enterCodeText).text.toString())
        return view
    }

    private fun enterCode(verify: View, code: String) {
        verify.findViewById<EditText>(R.id.enterCode).setText(code)
        verify.findViewById<Button>(R.id.submit).performClick()
        // A condition that is true at once is used as a single wait, so the click's effects land
        // before the caller checks.
        waitFor { true }
    }

    /**
     * The cast fails the test if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The message view is found by android.R.id.message, the id AlertDialog gives its message
     * text.
     */
    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        waitFor { true }
    }
}
