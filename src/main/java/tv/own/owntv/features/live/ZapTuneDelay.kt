package tv.own.owntv.features.live

/**
 * Short zap debounce for **rapid** CHANNEL ± presses; isolated presses tune immediately.
 */
const val ZAP_TUNE_DELAY_MS = 500L

/** Presses closer together than this are treated as browsing / holding down. */
const val ZAP_ISOLATED_PRESS_MS = 1_500L

fun zapTuneDelayMs(lastPressMs: Long?, nowMs: Long): Long {
    // A negative gap or one of 1500 ms or more counts as isolated. E.g. a 300 ms gap gives 500 ms;
    // a 2000 ms gap gives 0.
    val isolated = lastPressMs == null || (nowMs - lastPressMs) !in 0L until ZAP_ISOLATED_PRESS_MS
    return if (isolated) 0L else ZAP_TUNE_DELAY_MS
}

fun zapWaitReason(lastPressMs: Long?, nowMs: Long, singleConnection: Boolean): String {
    val panel = if (singleConnection) " (single-connection)" else ""
    val delay = zapTuneDelayMs(lastPressMs, nowMs)
    return if (delay == 0L) {
        "isolated$panel"
    } else {
        // A nonzero delay implies a previous press, so the 0 fallback is never used here.
        val age = if (lastPressMs != null) nowMs - lastPressMs else 0L
        "rapid (previous press ${age}ms ago)$panel"
    }
}
