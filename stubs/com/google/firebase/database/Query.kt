// Stand-in for Firebase Realtime Database (not served): ordered, filtered and limited reads.
package com.google.firebase.database

/**
 * The parameters combine whatever order they are set in: children are ordered by [orderByChild]
 * (by key when unset), kept when equal to [equalTo], then the last [limitToLast] are taken.
 */
open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val limit: Int? = null,
    private val equal: Any? = Unset
) {
    private object Unset

    /**
     * Setting an order or limit a second time replaces the first here; Firebase throws instead.
     */
    fun orderByChild(path: String): Query = Query(this.path, path, limit, equal)

    fun limitToLast(limit: Int): Query = Query(path, orderBy, limit, equal)

    fun equalTo(value: String?): Query = Query(path, orderBy, limit, value)

    /** The whole tree is always held in memory. */
    fun keepSynced(keepSynced: Boolean) {}

    /** Hears the current value now and again after every change. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        DatabaseStore.listen(this, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) =
        DatabaseStore.listen(this, listener, true)

    /** The query's value taken from the node at [path]. */
    internal fun evaluate(node: Any?): Any? {
        if (orderBy == null && limit == null && equal === Unset) return node
        val children = (node as? Map<*, *>)?.entries ?: return null
        val childPath = orderBy?.split('/')?.filter { it.isNotEmpty() }
        fun orderValue(value: Any?) = if (childPath == null) null else DatabaseStore.get(value, childPath)
        // Ties fall back to plain string order of keys, so "10" precedes "9" here; Firebase sorts
        // keys that parse as integers first, numerically.
        val kept = children
            .sortedWith(Comparator { a, b ->
                compareNodes(orderValue(a.value), orderValue(b.value)).takeIf { it != 0 }
                    ?: (a.key as String).compareTo(b.key as String)
            })
            .filter { equal === Unset || orderValue(it.value) == equal }
            .let { if (limit != null) it.takeLast(limit) else it }
        return if (kept.isEmpty()) null else kept.associateTo(LinkedHashMap()) { it.key as String to it.value }
    }

    /** Firebase's order: missing, then booleans, numbers, strings and finally nodes. */
    private fun compareNodes(x: Any?, y: Any?): Int {
        fun rank(v: Any?) = when (v) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is String -> 3
            else -> 4
        }
        return when {
            rank(x) != rank(y) -> rank(x) - rank(y)
            x is Boolean -> x.compareTo(y as Boolean)
            x is Number -> x.toDouble().compareTo((y as Number).toDouble())
            x is String -> x.compareTo(y as String)
            else -> 0
        }
    }
}
