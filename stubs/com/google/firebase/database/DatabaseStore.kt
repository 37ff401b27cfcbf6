// Stand-in for Firebase Realtime Database (not served): the tree, its values and its listeners.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File

/**
 * The tree holds only plain values: HashMap for a node with children, ArrayList, String, Boolean,
 * Long for whole numbers and Double for the others. Writes change it at once; listeners and
 * task completions are posted to the main thread, as the real SDK delivers them.
 */
internal object DatabaseStore {
    private class Live(val query: Query, val listener: ValueEventListener, var last: Any?)

    /** The starting tree: the profiles that registration wrote for the backend seed's registered users. */
    private const val SEED = "stubs/com/google/firebase/database/seed.json"

    private val gson = Gson()
    private var root: Any? = seed()
    private val live = mutableListOf<Live>()
    private var pushCount = 0L

    /** Top-level nodes whose writes the security rules refuse: none, unless a test refuses one. */
    val refused = mutableSetOf<String>()

    @Synchronized
    fun reset() {
        root = seed()
        live.clear()
        refused.clear()
    }

    private fun seed(): Any? = File(SEED).reader().use { fromJson(JsonParser().parse(it)) }

    /** Writes each (path, value) pair, replacing the node at that path; null removes it. A refused node fails the whole write. */
    fun write(changes: List<Pair<List<String>, Any?>>): Task<Void> {
        val result = TaskCompletionSource<Void>()
        // Only the first path segment is checked. A refused write leaves the tree alone and
        // notifies no listener, whereas Firebase applies the write locally at once, fires
        // listeners, then reverts it when the server refuses.
        if (changes.any { it.first.firstOrNull() in refused }) {
            post { result.setException(DatabaseException("Permission denied")) }
            return result.task
        }
        val plain = changes.map { it.first to plain(it.second) }
        synchronized(this) {
            for ((path, value) in plain) root = put(root, path, value)
            for (l in live) {
                val value = copy(l.query.evaluate(get(root, l.query.path)))
                if (value != l.last) {
                    l.last = value
                    deliver(l.query, l.listener, copy(value))
                }
            }
        }
        post { result.setResult(null) }
        return result.task
    }

    /**
     * onCancelled is never called, because reads are never refused here; Firebase cancels a
     * listener whose read the rules deny.
     */
    @Synchronized
    fun listen(query: Query, listener: ValueEventListener, once: Boolean) {
        val value = copy(query.evaluate(get(root, query.path)))
        if (!once) live.add(Live(query, listener, value))
        deliver(query, listener, copy(value))
    }

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun deliver(query: Query, listener: ValueEventListener, value: Any?) {
        val snapshot = DataSnapshot(query.path.lastOrNull(), value)
        post { listener.onDataChange(snapshot) }
    }

    /** Unique keys that sort in the order they were made: the time in millis, then a count. */
    @Synchronized
    fun pushKey(): String = "%013d%06d".format(System.currentTimeMillis(), pushCount++)

    /**
     * A path cannot step into a list here; Firebase stores lists as nodes keyed "0", "1" and so
     * on, so child paths reach their items.
     */
    fun get(node: Any?, path: List<String>): Any? =
        path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        // Removing below a leaf leaves the leaf alone.
        if (node !is HashMap<*, *> && value == null) return node
        val map = node as? HashMap<String, Any> ?: HashMap()
        val child = put(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return if (map.isEmpty()) null else map
    }

    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to copy(it.value) }
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    /** Converts what callers store (POJOs, maps, enums, numbers) to the tree's plain values. */
    fun plain(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Number -> number(value.toDouble(), value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> plain(v)?.let { k.toString() to it } }
            .takeIf { it.isNotEmpty() }?.toMap(HashMap())
        is Collection<*> -> value.mapTo(ArrayList()) { plain(it) }.takeIf { it.isNotEmpty() }
        is Array<*> -> plain(value.toList())
        else -> fromJson(gson.toJsonTree(value))
    }

    private fun number(d: Double, n: Number): Any =
        if (n is Long || n is Int || n is Short || n is Byte) n.toLong()
        else if (d == Math.floor(d) && !d.isInfinite() && Math.abs(d) < 9.0E18) d.toLong() else d

    private fun fromJson(json: JsonElement): Any? = when {
        json.isJsonObject -> plain(json.asJsonObject.entrySet().associate { it.key to fromJson(it.value) })
        json.isJsonArray -> plain(json.asJsonArray.map { fromJson(it) })
        json.isJsonPrimitive && json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.isJsonPrimitive && json.asJsonPrimitive.isNumber ->
            json.asBigDecimal.let { if (it.signum() == 0 || it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
        json.isJsonPrimitive -> json.asString
        else -> null
    }

    /** Maps a plain value back to a POJO through Gson. */
    fun <T> toObject(value: Any?, type: Class<T>): T? =
        if (value == null) null else gson.fromJson(gson.toJsonTree(value), type)
}
