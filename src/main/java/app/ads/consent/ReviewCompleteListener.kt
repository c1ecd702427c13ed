package app.ads.consent

import a.e.a.c.a.g.a_2
import a.e.a.c.a.g.p

class ReviewCompleteListener<ResultT>(private val outer: ReviewRequestListener<ResultT>) : a_2<Void> {
    override fun a(task: p<Void>) {
        val callback = outer.callback
        // Reports true whenever this runs, whatever the task holds.
        callback?.invoke(true)

    }
}
