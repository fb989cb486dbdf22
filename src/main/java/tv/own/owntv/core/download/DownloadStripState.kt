/*
 * Bundles the strip kind with a count and a nullable progress value.
 */
package tv.own.owntv.core.download

/** Status-strip display state. */
data class DownloadStripState(
    val kind: DownloadStripKind,
    val count: Int,
    val progress: Float?,
) {
    /**
     * Derived from kind, so it cannot disagree with it.
     */
    val isError: Boolean get() = kind == DownloadStripKind.FAILED
}
