// Stand-in for Firebase Storage (not served): an upload's Task, completed on the main thread.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * Only Task's methods exist; Firebase's UploadTask can also pause, resume, cancel and report
 * progress, and its TaskSnapshot gives byte counts and metadata.
 */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    /** [uploadSessionUri] names the upload's session, not the object; [storage] is where the bytes went. */
    class TaskSnapshot internal constructor(val uploadSessionUri: Uri?, val storage: StorageReference)

    override fun isComplete() = task.isComplete

    override fun isSuccessful() = task.isSuccessful

    override fun isCanceled() = task.isCanceled

    override fun getResult(): TaskSnapshot? = task.result

    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot? = task.getResult(exceptionType)

    override fun getException(): Exception? = task.exception

    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask(continuation)

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener) = apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) =
        apply { task.addOnFailureListener(activity, listener) }
}
