// Stand-in for Firebase Storage: its files live under <firebase.stub.dir>/storage/.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage = FirebaseStorage()
    }
}
