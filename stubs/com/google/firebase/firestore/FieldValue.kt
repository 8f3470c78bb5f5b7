// Stand-in for Cloud Firestore's FieldValue: only the numeric increment.
package com.google.firebase.firestore

class FieldValue private constructor(internal val increment: Long) {
    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue(l)
    }
}
