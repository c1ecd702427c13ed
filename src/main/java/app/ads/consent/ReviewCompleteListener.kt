/*
 * Calls the owning ReviewRequestListener's callback with true when the launched review flow
 * completes, whatever the task's result.
 */
package app.ads.consent

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class ReviewCompleteListener<ResultT>(private val outer: ReviewRequestListener<ResultT>) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        val callback = outer.callback
        callback?.invoke(true)

    }
}
