/*
 * Holds one activity record, exposes its fields as a string-keyed map, and orders records newest
 * first by creation time.
 */
package com.mobile.android.kidojo.models

// POJO class for the Activity
data class Activity(
    var id: String = "",
    var studentIds: Map<String, String>,
    var createDate: Long,
    var notes: String,
    var activityType: ActionType,
    var activityText: String,
    var imageKey: String,
    var imagePath: String,
    var createdBy: String,
    var studentName: String,
    var status: Boolean) : Comparable<Activity>{

    // Builds a map of this activity's fields, using the given key as its id
    fun toMap(key: String): Map<String, Any>{
        val result = HashMap<String, Any>()
        // The key argument, not the id property, becomes the map's id, so callers choose the id.
        result["id"] = key
        // Written under the key studentId, singular, though it holds the whole studentIds map.
        result["studentId"] = studentIds
        result["createDate"] = createDate
        result["notes"] = notes
        result["activityType"] = activityType
        result["activityText"] = activityText
        result["imageKey"] = imageKey
        result["imagePath"] = imagePath
        result["createdBy"] = createdBy
        result["studentName"] = studentName
        result["status"] = status

        return result
    }

    /**
     * Newer compares smaller: createDate 200 against 100 returns -1, so sorting lists newest
     * first.
     */
    override fun compareTo(other: Activity): Int {
        return when {
            other.createDate > createDate -> 1
            other.createDate < createDate -> -1
            else -> 0
        }
    }
}
