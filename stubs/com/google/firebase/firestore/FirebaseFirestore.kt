// Stand-in for Cloud Firestore: documents are JSON files, <firebase.stub.dir>/firestore/<collection>/<id>.json.
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath.trim('/'))

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseFirestore()
    }
}
