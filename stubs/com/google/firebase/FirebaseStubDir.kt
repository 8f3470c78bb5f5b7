// Helper of the Firebase stand-ins: the local folder that plays the Firebase project. It is named by
// the system property "firebase.stub.dir" (default "stubs/firebase-data"), read anew on every use.
package com.google.firebase

import java.io.File

internal object FirebaseStubDir {
    const val PROPERTY = "firebase.stub.dir"
    const val DEFAULT = "stubs/firebase-data"

    fun root(): File = File(System.getProperty(PROPERTY) ?: DEFAULT)
}
