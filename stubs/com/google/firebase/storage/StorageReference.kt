// Stand-in for Firebase Storage's StorageReference: a path under <firebase.stub.dir>/storage/.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseStubDir
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(val path: String) {

    fun child(pathString: String): StorageReference =
        StorageReference(listOf(path, pathString).filter { it.isNotEmpty() }.joinToString("/").trim('/'))

    /**
     * Copies the stored file to [destination] (creating its folders) and succeeds with it; fails
     * when no file is stored at this path.
     */
    fun getFile(destination: File): Task<File> {
        val source = File(FirebaseStubDir.root(), "storage/$path")
        if (!source.isFile) {
            return Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
        }
        return try {
            destination.absoluteFile.parentFile?.mkdirs()
            source.copyTo(destination, overwrite = true)
            Tasks.forResult(destination)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
