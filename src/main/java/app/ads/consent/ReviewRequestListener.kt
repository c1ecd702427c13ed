package app.ads.consent

import android.app.Activity
import android.content.Intent
import a.e.a.c.a.g.a_2
import a.e.a.c.a.g.d_2
import a.e.a.c.a.g.f_2
import a.e.a.c.a.g.m
import a.e.a.c.a.g.p
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.b_2
import java.util.Objects

/**
 * Launches the review flow once the review info task succeeds and reports the outcome to [callback].
 */
class ReviewRequestListener<ResultT>(private val reviewManager: a.e.a.c.a.e.a_2, private val activity: Activity, val callback: ((Boolean) -> Unit)?) : a_2<ReviewInfo> {
    override fun a(task: p<ReviewInfo>) {
        // In the other branch, callback receives false and no review screen is started.
        if (task.e()) {
            val info = task.d() as ReviewInfo

            Objects.requireNonNull(reviewManager)
            // PlayCoreDialogWrapperActivity receives the confirmation_intent and result_receiver
            // extras; the receiver is built around faSource.
            val intent = Intent(activity, PlayCoreDialogWrapperActivity::class.java)
            intent.putExtra("confirmation_intent", info.a())
            val faSource = m<Void>()
            intent.putExtra("result_receiver", b_2(reviewManager.b, faSource))
            activity.startActivity(intent)
            val launchTask = faSource.a

            // The completion listener gets this listener so it can reach callback.
            launchTask.b.a(f_2(d_2.a, ReviewCompleteListener(this)))
            launchTask.c()

        } else {
            callback?.invoke(false)

        }
    }
}
