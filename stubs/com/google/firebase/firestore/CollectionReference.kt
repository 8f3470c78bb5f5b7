// Stand-in for Cloud Firestore's CollectionReference: the folder <firebase.stub.dir>/firestore/<path>/.
package com.google.firebase.firestore

class CollectionReference internal constructor(path: String) : Query(path, emptyList()) {
    fun document(documentPath: String): DocumentReference = DocumentReference(collectionPath, documentPath)
}
