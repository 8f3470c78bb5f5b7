// Stand-in for Cloud Firestore's Query: lists a collection folder's documents (sorted by id) and
// filters them by field equality.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseStubDir
import org.json.JSONObject
import java.io.File

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>>
) {
    internal val folder: File get() = File(FirebaseStubDir.root(), "firestore/$collectionPath")

    fun whereEqualTo(field: String, value: Any?): Query = Query(collectionPath, filters + (field to value))

    /**
     * Unlike Firestore, this returns an already-completed Task. A dotted filter field is matched
     * as one literal key, not as a nested path.
     */
    fun get(): Task<QuerySnapshot> = try {
        val files = folder.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
        val docs = files
            .map { QueryDocumentSnapshot(it.name.removeSuffix(".json"), JSONObject(it.readText())) }
            .filter { doc -> filters.all { (field, value) -> matches(doc.data, field, value) } }
        Tasks.forResult(QuerySnapshot(docs))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun matches(data: JSONObject, field: String, value: Any?): Boolean {
        if (!data.has(field)) return false
        val stored = data.get(field)
        return when {
            value == null -> stored == JSONObject.NULL
            stored is Number && value is Number ->
                if (stored.isIntegral() && value.isIntegral()) stored.toLong() == value.toLong()
                else stored.toDouble() == value.toDouble()
            else -> stored == value
        }
    }

    private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte
}
