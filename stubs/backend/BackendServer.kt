// Stand-in for the app's REST backend (the base URL GraphImpl names, not to be had here): a small
// HTTP server on loopback serving every call of retrofit/UserProfileService over the seed data in
// stubs/backend/seed.json. Changes last for the server's life; reset() goes back to the seed.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class BackendServer(private val seedPath: String = DEFAULT_SEED) {

    // An answer other than 2xx; the message goes out as the body {"message": ...}.
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private var server: HttpServer? = null
    // The working copy of the seed: school, teachers, parents, students and registered users.
    private var data = JsonObject()
    // Day attendance by date (yyyy-MM-dd), then by studentId.
    private val attendance = HashMap<String, HashMap<String, JsonObject>>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Loads the seed and listens on 127.0.0.1:[port] (0 = a free port); returns the base URL. */
    fun start(port: Int = 0): String {
        check(server == null) { "Backend already started" }
        reset()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Drops every change and reads the seed file again. */
    @Synchronized
    fun reset() {
        data = File(seedPath).reader().use { JsonParser().parse(it).asJsonObject }
        attendance.clear()
        val today = day(LocalDate.now().toString())
        data.getAsJsonObject("attendance")?.entrySet()?.forEach { (id, flags) ->
            flags.asJsonObject.entrySet().forEach { (key, value) -> today.getOrPut(id) { blankDay() }.add(key, value) }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val text = exchange.requestBody.reader().readText()
            val uri = exchange.requestURI
            synchronized(this) { route(exchange.requestMethod, uri.rawPath, query(uri.rawQuery), text) }
        } catch (e: HttpError) {
            e.code to message(e.message)
        } catch (e: Exception) {
            500 to message("${e.javaClass.simpleName}: ${e.message}")
        }
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // -1 sends no body (Content-length 0): GraphImpl's converter reads that as null.
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    // Paths as Retrofit builds them from UserProfileService; "/students/x/" splits to [students, x, ""].
    private fun route(method: String, path: String, q: Map<String, String>, body: String): Pair<Int, JsonElement?> {
        val p = path.split("/").drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        return when {
            method == "POST" && p == listOf("app-user", "") -> 201 to createUser(obj(body))
            method == "PUT" && p == listOf("app-user", "") -> updateUser(obj(body))
            method == "GET" && p == listOf("app-user", "user") -> 200 to userProfile(q.need("email_address"))
            method == "GET" && p.size == 3 && p[0] == "teachers" && p[2] == "students" -> 200 to teacherDetails(p[1])
            method == "GET" && p == listOf("students", "") -> 200 to studentsOf(q.need("parentId"))
            method == "POST" && p.size == 3 && p[0] == "students" && p[2] == "" -> 200 to updateStudent(p[1], obj(body))
            method == "GET" && p.size == 3 && p[0] == "attendance" && p[1] == "all" ->
                200 to schoolAttendance(q.need("schoolId"), q.need("teacherId"))
            method == "POST" && p == listOf("attendance") -> postAttendance(JsonParser().parse(body).asJsonArray)
            method == "GET" && p.size == 2 && p[0] == "parents" -> 200 to parentProfile(p[1])
            method == "PUT" && p == listOf("parents", "") -> updateParent(obj(body))
            else -> throw HttpError(404, "No such call: $method $path")
        }
    }

    // POST /app-user/: registers an app user; the school's records give teacherId/parentId by email.
    private fun createUser(req: JsonObject): JsonObject {
        val email = req.need("emailAddress")
        val phone = req.need("phoneNumber")
        if (registered().any { it.str("emailAddress").equals(email, true) || digits(it.str("phoneNumber")) == digits(phone) }) {
            throw HttpError(409, "Email/Mobile number already registered")
        }
        val teacher = byEmail("teachers", email)
        val parent = byEmail("parents", email)
        val user = JsonObject()
        for (key in listOf("deviceId", "emailAddress", "phoneNumber", "profileType", "firstName", "lastName",
                "userId", "profileImageUrl", "gender")) {
            // Names and gender left out of the request come from the school's record.
            (req.str(key) ?: (teacher ?: parent)?.str(key))?.let { user.addProperty(key, it) }
        }
        teacher?.let { user.addProperty("teacherId", it.str("teacherId")) }
        parent?.let { user.addProperty("parentId", it.str("parentId")) }
        user.addProperty("registerUser", false)
        users().add(user)
        return user
    }

    // PUT /app-user/: names, gender and image of a registered user, found by email.
    private fun updateUser(req: JsonObject): Pair<Int, JsonElement?> {
        val email = req.need("emailAddress")
        val user = registered().firstOrNull { it.str("emailAddress").equals(email, true) }
            ?: throw HttpError(404, "No app user with email $email")
        copy(req, user, "firstName", "lastName", "gender", "profileImageUrl")
        return 200 to null
    }

    // GET /app-user/user: the registered user, else a school record still to register, else 400.
    private fun userProfile(email: String): JsonObject {
        registered().firstOrNull { it.str("emailAddress").equals(email, true) }?.let { return it }
        val (record, type, idKey) = byEmail("teachers", email)?.let { Triple(it, "TEACHER", "teacherId") }
            ?: byEmail("parents", email)?.let { Triple(it, "PARENT", "parentId") }
            ?: throw HttpError(400, "No user with email $email")
        return JsonObject().apply {
            addProperty("emailAddress", record.str("emailAddress"))
            addProperty("phoneNumber", record.str("mobileNumber"))
            addProperty("profileType", type)
            addProperty(idKey, record.str(idKey))
            copy(record, this, "firstName", "lastName", "gender")
            addProperty("registerUser", true)
        }
    }

    // GET /teachers/{teacherId}/students: one TeacherDetails per section of the teacher.
    private fun teacherDetails(teacherId: String): JsonArray {
        val teacher = teacher(teacherId)
        val schoolId = teacher.str("schoolId")
        return JsonArray().apply {
            teacher.getAsJsonArray("sections").forEach { section ->
                add(JsonObject().apply {
                    addProperty("schoolId", schoolId)
                    addProperty("section", section.asString)
                    addProperty("teacherId", teacherId)
                    add("studentList", JsonArray().apply { sectionStudents(schoolId, section.asString).forEach { add(it) } })
                })
            }
        }
    }

    // GET /students/?parentId=: the parent's children (none for an unknown parent).
    private fun studentsOf(parentId: String) =
        JsonArray().apply { list("students").filter { it.str("parentId") == parentId }.forEach { add(it) } }

    // POST /students/{studentId}/: names, gender, birth date and image; ids and section stay.
    private fun updateStudent(studentId: String, req: JsonObject): JsonObject {
        val student = list("students").firstOrNull { it.str("studentId") == studentId }
            ?: throw HttpError(404, "No student $studentId")
        copy(req, student, "firstName", "lastName", "gender", "dateOfBirth", "profileImageUrl")
        return student
    }

    // GET /attendance/all/{from}: today's, whatever from says (the app sends "today"); an entry for each of the teacher's students.
    private fun schoolAttendance(schoolId: String, teacherId: String): JsonObject {
        val teacher = teacher(teacherId)
        val day = attendance[LocalDate.now().toString()] ?: HashMap()
        val sections = JsonArray()
        teacher.getAsJsonArray("sections").forEach { section ->
            val responses = JsonArray()
            sectionStudents(schoolId, section.asString).forEach { student ->
                val id = student.str("studentId")!!
                responses.add(JsonObject().apply {
                    addProperty("studentId", id)
                    addProperty("parentId", student.str("parentId"))
                    add("attendance", day[id] ?: blankDay())
                })
            }
            sections.add(JsonObject().apply { add("studentResponses", responses); add("section", section) })
        }
        val teacherResponse = JsonObject().apply { addProperty("teacherId", teacherId); add("sectionResponse", sections) }
        return JsonObject().apply {
            addProperty("schoolId", schoolId)
            add("teacherResponseList", JsonArray().apply { add(teacherResponse) })
        }
    }

    // POST /attendance: [{action: check-in|check-out|absent, studentId}] for today; another action changes nothing.
    private fun postAttendance(rows: JsonArray): Pair<Int, JsonElement?> {
        val items = rows.map { it.asJsonObject.need("action") to it.asJsonObject.need("studentId") }
        val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        val today = day(LocalDate.now().toString())
        items.forEach { (action, id) ->
            val entry = today.getOrPut(id) { blankDay() }
            when (action) {
                "check-in" -> { entry.addProperty("checkIn", "Y"); entry.addProperty("checkInTime", now) }
                "check-out" -> { entry.addProperty("checkOut", "Y"); entry.addProperty("checkOutTime", now) }
                "absent" -> entry.addProperty("absent", "Y")
            }
        }
        return 200 to null
    }

    // GET /parents/{parentId}: the parent with its authorized parents; appUser = registered in the app.
    private fun parentProfile(parentId: String): JsonObject {
        val parent = list("parents").firstOrNull { it.str("parentId") == parentId }
            ?: throw HttpError(404, "No parent $parentId")
        val registered = registered().mapNotNull { it.str("emailAddress")?.lowercase() }.toSet()
        return parent.deepCopy().apply {
            if (!has("authorizedParent")) add("authorizedParent", JsonArray())
            (listOf(this) + getAsJsonArray("authorizedParent").map { it.asJsonObject }).forEach {
                it.addProperty("appUser", it.str("emailAddress")?.lowercase() in registered)
            }
        }
    }

    // PUT /parents/: names and gender of the parent with that email.
    private fun updateParent(req: JsonObject): Pair<Int, JsonElement?> {
        val parent = byEmail("parents", req.need("emailAddress"))
            ?: throw HttpError(404, "No parent with email ${req.str("emailAddress")}")
        copy(req, parent, "firstName", "lastName", "gender")
        return 200 to null
    }

    private fun list(name: String): List<JsonObject> = data.getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun users(): JsonArray = data.getAsJsonArray("users") ?: JsonArray().also { data.add("users", it) }

    private fun registered() = users().map { it.asJsonObject }

    private fun byEmail(name: String, email: String) = list(name).firstOrNull { it.str("emailAddress").equals(email, true) }

    private fun teacher(teacherId: String) = list("teachers").firstOrNull { it.str("teacherId") == teacherId }
        ?: throw HttpError(404, "No teacher $teacherId")

    private fun sectionStudents(schoolId: String?, section: String) =
        list("students").filter { it.str("schoolId") == schoolId && it.str("section") == section }

    private fun day(date: String) = attendance.getOrPut(date) { HashMap() }

    private fun blankDay() = JsonObject().apply {
        addProperty("checkIn", "N"); addProperty("checkOut", "N")
        addProperty("checkInTime", ""); addProperty("checkOutTime", "")
        addProperty("absent", "N")
    }

    // Copies the given fields that the request holds (and not as null) onto the record.
    private fun copy(from: JsonObject, to: JsonObject, vararg keys: String) =
        keys.forEach { key -> from.str(key)?.let { to.addProperty(key, it) } }

    private fun obj(body: String): JsonObject = JsonParser().parse(body).asJsonObject

    private fun message(text: String?) = JsonObject().apply { addProperty("message", text) }

    private fun digits(phone: String?) = phone?.filter { it.isDigit() }

    private fun query(raw: String?): Map<String, String> = raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
        val (key, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
        key to value
    } ?: emptyMap()

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.need(key: String) = str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")

    private fun Map<String, String>.need(key: String) = get(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key is required")

    companion object {
        /** The system property GraphImpl reads for its base URL. */
        const val URL_PROPERTY = "kidojo.api.url"
        const val DEFAULT_SEED = "stubs/backend/seed.json"

        /** Standalone: `[port] [seed path]`; runs until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val url = BackendServer(args.getOrElse(1) { DEFAULT_SEED }).start(args.getOrNull(0)?.toInt() ?: 0)
            println("Stub backend at $url")
        }
    }
}
