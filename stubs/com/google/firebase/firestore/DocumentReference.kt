// Stand-in for Cloud Firestore's DocumentReference: the file <collection folder>/<id>.json; its
// subcollections are folders under <collection folder>/<id>/.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseStubDir
import org.json.JSONObject
import java.io.File

class DocumentReference internal constructor(private val collectionPath: String, val id: String) {

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference("${this.collectionPath}/$id/${collectionPath.trim('/')}")

    /**
     * Sets one field and writes the document back; a [FieldValue.increment] adds to the stored
     * number (a missing field counts as 0). Fails when the document does not exist.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    fun update(field: String, value: Any?): Task<Void> {
        val file = File(FirebaseStubDir.root(), "firestore/$collectionPath/$id.json")
        if (!file.isFile) {
            return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $collectionPath/$id"))
        }
        return try {
            val data = JSONObject(file.readText())
            val newValue: Any = when (value) {
                null -> JSONObject.NULL
                is FieldValue -> when (val stored = data.opt(field)) {
                    is Int, is Long -> (stored as Number).toLong() + value.increment
                    is Number -> stored.toDouble() + value.increment
                    else -> value.increment
                }
                else -> value
            }
            data.put(field, newValue)
            file.writeText(data.toString(2))
            Tasks.forResult<Void>(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
