// Stand-in for Firebase Storage (not served): a location, its uploads and its deletion.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val bucket: String, private val segments: List<String>) {

    /** The location within the bucket, such as "/images/key". */
    val path: String
        get() = "/" + segments.joinToString("/")

    fun child(pathString: String): StorageReference =
        StorageReference(bucket, segments + pathString.split('/').filter { it.isNotEmpty() })

    /** Uploads the bytes behind a file or content [uri], replacing any object stored here. */
    fun putFile(uri: Uri, metadata: StorageMetadata): UploadTask = upload {
        when (uri.scheme) {
            null, "file" -> File(uri.path!!).readBytes()
            else -> application().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw FileNotFoundException("Nothing to read at $uri")
        }
    }

    fun putBytes(bytes: ByteArray, metadata: StorageMetadata): UploadTask = upload { bytes.copyOf() }

    fun delete(): Task<Void> {
        val deleted = FirebaseStorage.objects.remove(toString()) != null
        // Firebase fails with a StorageException (object not found) where this uses
        // FileNotFoundException, as do downloadUrl and uploads here.
        return completeOnMain(null, if (deleted) null else FileNotFoundException("No object at $this"))
    }

    /** Where the stored object is served: its gs:// location, which the Glide loaders read. */
    val downloadUrl: Task<Uri>
        get() = if (bytes() != null) completeOnMain(Uri.parse(toString()), null)
        else completeOnMain(null, FileNotFoundException("No object at $this"))

    /** The stored bytes; null when nothing is stored here. */
    internal fun bytes(): ByteArray? = FirebaseStorage.objects[toString()]

    /** The location as "gs://bucket/path", which FirebaseStorage.getReferenceFromUrl reads back. */
    override fun toString() = "gs://$bucket$path"

    private fun upload(read: () -> ByteArray): UploadTask {
        val error = try {
            // The bytes are stored before putFile returns, and the metadata is ignored; Firebase
            // uploads in the background and the object appears only on success.
            FirebaseStorage.objects[toString()] = read()
            null
        } catch (e: Exception) {
            e
        }
        return UploadTask(completeOnMain(UploadTask.TaskSnapshot(Uri.parse("$this?uploadType=resumable"), this), error))
    }

    private fun <T> completeOnMain(result: T?, error: Exception?): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            if (error == null) source.setResult(result) else source.setException(error)
        }
        return source.task
    }

    // The real SDK takes its context from the app's start-up; the stand-in asks the running app.
    private fun application() = Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null) as Context
}
