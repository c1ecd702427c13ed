/*
 * The first stage of the in-app review chain. If the review info task succeeds, it launches the
 * review flow and attaches a ReviewCompleteListener, which later reports true. If the task fails,
 * it reports false at once. The callback fires once per request, and not at all when it is null.
 */
package app.ads.consent

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import java.util.Objects

/**
 * Launches the review flow once the review info task succeeds and reports the outcome to [callback].
 */
class ReviewRequestListener<ResultT>(private val reviewManager: ReviewManager, private val activity: Activity, val callback: ((Boolean) -> Unit)?) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            // Read only inside the isSuccessful branch, where the task has a result to return.
            val info = task.result as ReviewInfo

            Objects.requireNonNull(reviewManager)
            val launchTask = reviewManager.launchReviewFlow(activity, info)

            launchTask.addOnCompleteListener(ReviewCompleteListener(this))

        } else {
            callback?.invoke(false)

        }
    }
}
