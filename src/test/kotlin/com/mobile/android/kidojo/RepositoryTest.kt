/*
 * Runs the app graph's own Retrofit, user-profile repository and use case against a MockWebServer
 * on loopback, checking the auth header, logging, how failures are mapped and what gets cached.
 * Each test builds a fresh GraphImpl, and its Retrofit is created while the URL property points at
 * this server's port. The property is then put back. MockWebServer serves the queued responses
 * first in, first out, one per request. Each test's order of enqueues must therefore match its
 * order of repository or use-case calls, and takeRequest reads the requests back in the order they
 * arrived.
 */
package com.mobile.android.kidojo

import com.mobile.android.kidojo.common.Result
import com.mobile.android.kidojo.models.ProfileType
import com.mobile.android.kidojo.models.Student
import com.mobile.android.kidojo.models.UserProfileRequest
import com.mobile.android.kidojo.retrofit.UserProfileService
import java.net.InetAddress
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The graph's own Retrofit, repository and use case against a scripted server on loopback. */
class RepositoryTest : AppTest() {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, queue
     * and request log.
     */
    private val server = MockWebServer()
    /**
     * This is a graph separate from AppTest's graph. Only its Retrofit is aimed at this server.
     */
    private lateinit var own: GraphImpl

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port, which server.port then reports for the base URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The previous value is kept so that it can be restored once this graph has read the
        // property.
        val url = System.getProperty("kidojo.api.url")
        System.setProperty("kidojo.api.url", "http://127.0.0.1:${server.port}/")
        // The graph reads the base URL once, when its Retrofit is first built.
        own = GraphImpl(app).also { it.retrofit }
        // This restore comes only after `.retrofit` has been touched above. Restoring earlier
        // would give the graph the old URL.
        System.setProperty("kidojo.api.url", url)
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Queues one scripted reply. Each call consumes the oldest queued reply.
     */
    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * The cast makes a Success fail the test with a ClassCastException rather than an assertion
     * message.
     */
    private fun failure(result: Result<*>) = (result as Result.Failure).error

    @Test
    fun graphRetrofitSendsSessionTokenAndReadsEmptyBodyAsNull(): Unit = runBlocking {
        // Setting the token before the call checks that the request is built from the session
        // manager's current token, sent as "bearer token-1".
        own.sessionManager.authToken = "token-1"
        // A 200 with no body is what makes `response.body()` come back null.
        server.enqueue(MockResponse().setResponseCode(200))
        val logged = mutableListOf<String>()
        // Every record published to the java.util.logging logger named after OkHttpClient is
        // collected while the call runs.
        val log = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(handler)
        val response = own.retrofit.create(UserProfileService::class.java).getTeacherDetails("t1").await()
        log.removeHandler(handler)
        assertTrue(response.isSuccessful)
        assertNull(response.body())
        // takeRequest returns the single request made above. MockWebServer looks up header names
        // without regard to case.
        assertEquals("bearer token-1", server.takeRequest().getHeader("authorization"))
        // The app is not debuggable: nothing of the exchange, the token least of all, is logged.
        assertEquals(emptyList<String>(), logged)
    }

    @Test
    fun failuresCarryCodeAndMessage(): Unit = runBlocking {
        val repository = own.userProfileRepository
        // The server ignores the request body, so the same request is reused for three calls that
        // get the three queued replies in turn.
        val request = UserProfileRequest("d1", "a@b.c", "+100", "A", "B", ProfileType.PARENT, "u1", null, null)
        // The 409's JSON "message" field becomes the throwable's message, and the status code is
        // kept.
        answer(409, """{"message":"Email/Mobile number already registered"}""")
        answer(500, "Internal Server Error")
        // An empty 201 answers the third call. A 2xx without a body is still a Failure.
        server.enqueue(MockResponse().setResponseCode(201))

        val withMessage = failure(repository.createUserProfile(request))
        assertEquals(409, withMessage.responseCode)
        assertEquals("Email/Mobile number already registered", withMessage.throwable?.message)
        // A body that is no JSON and an empty 2xx body fail without a code.
        val notJson = failure(repository.createUserProfile(request))
        assertNull(notJson.responseCode)
        assertNotNull(notJson.throwable?.message)
        assertNull(failure(repository.createUserProfile(request)).responseCode)

        // Once the server is shut down, the port refuses connections. The result is a Failure with
        // a throwable and no code.
        server.shutdown()
        val offline = failure(repository.createUserProfile(request))
        assertNull(offline.responseCode)
        assertNotNull(offline.throwable)
    }

    @Test
    fun useCaseCachesOnlyWhatItsRulesAllow(): Unit = runBlocking {
        val useCase = own.userProfileUseCase
        val student = """{"studentId":"s1","parentId":"p1","firstName":"Emma","lastName":"Stone","gender":"F",
            "schoolId":"sc1","dateOfBirth":"2019-01-01","section":"A"}"""
        // Students: a failed fetch is answered as the failure and leaves the cache empty; a success is kept.
        answer(500, "{}")
        // First call gets the 500, second gets the list. Only two replies are queued, so a third
        // call has to be served from the cache, and the request log confirms it.
        answer(200, "[$student]")
        // The failed fetch is returned as the failure and caches nothing.
        assertEquals(500, failure(useCase.getStudentsByParentId("p1")).responseCode)
        useCase.getStudentsByParentId("p1")
        // This third call sends no request. The assertion depends on the list cached by the second
        // call.
        assertEquals("s1", (useCase.getStudentsByParentId("p1") as Result.Success).data.single().studentId)

        // Teacher details: an empty list is not kept; a non-empty one is, and loads today's
        // attendance, which is kept only once it succeeds.
        answer(200, "[]")
        // Replies in order: the second getTeacherDetails gets this list, its automatic load of
        // today's attendance gets the 500, and the explicit getSchoolAttendance below gets the 200
        // body.
        answer(200, """[{"schoolId":"sc1","section":"A","teacherId":"t1","studentList":[$student]}]""")
        answer(500, "{}")
        answer(200, """{"schoolId":"sc1","teacherResponseList":[]}""")
        // The empty list is returned but not kept, so the next call fetches again.
        assertTrue((useCase.getTeacherDetails("t1") as Result.Success).data.isEmpty())
        useCase.getTeacherDetails("t1")
        // "t2" still yields teacher t1. The cached list is returned whatever id is passed.
        assertEquals("t1", (useCase.getTeacherDetails("t2") as Result.Success).data.single().teacherId)
        useCase.getSchoolAttendance("today", "sc1", "t1")
        // Other date and ids still return sc1 without a request, because the attendance cached by
        // the previous call is served regardless of arguments.
        assertEquals("sc1", (useCase.getSchoolAttendance("yesterday", "x", "y") as Result.Success).data.schoolId)

        // The automatic and explicit loads both ask for today's attendance for sc1 and t1, hence
        // two identical paths.
        val today = "/attendance/all/today?schoolId=sc1&teacherId=t1"
        // requestCount counts every request received, so exactly that many takeRequest calls drain
        // the log without blocking.
        assertEquals(listOf("/students/?parentId=p1", "/students/?parentId=p1", "/teachers/t1/students",
            "/teachers/t1/students", today, today), List(server.requestCount) { server.takeRequest().path })
    }
}
