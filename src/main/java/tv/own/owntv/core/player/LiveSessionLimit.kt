package tv.own.owntv.core.player

/**
 * Process-wide bridge for live-stream session limiting: a successfully opened live
 * stream is handed to [singleSession], which forwards it to the wired [report]
 * listener, if any.
 */
object LiveSessionLimit {
    /** The reaction for a freshly opened live [url]. `null` when nothing is listening. */
    var report: ((url: String) -> Unit)? = null

    /** Reports a successful live open to the listener, if any. */
    fun singleSession(url: String) {
        // With no listener set, the open is dropped, not kept for a later listener.
        report?.invoke(url)
    }
}
