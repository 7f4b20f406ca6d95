/*
 * Resumes a suspended coroutine when a Play services Task completes, with the task's result on
 * success or its failure otherwise.
 */
package hk.edu.alrolio.adminplatform

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AwaitPushTaskListener(
    private val continuation: CancellableContinuation<Any?>,
) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A cancelled or already completed continuation is left untouched, so a late callback does
        // nothing.
        if (!continuation.isActive) return
        if (task.isSuccessful) {
            continuation.resume(task.result)
        } else {
            // A failed task that reports no exception still fails the waiting caller, with an
            // IllegalStateException carrying "push_unavailable".
            continuation.resumeWithException(task.exception ?: IllegalStateException("push_unavailable"))
        }
    }
}
