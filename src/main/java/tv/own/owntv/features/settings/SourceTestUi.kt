package tv.own.owntv.features.settings

import tv.own.owntv.core.live.ConnectionLimit
import tv.own.owntv.core.live.ProbeProgress
import tv.own.owntv.core.repository.SourceTestResult

/**
 * UI state for an in-flight or completed source test.
 */
sealed interface SourceTestUi {
    /**
     * Every state carries the source name, so the UI can label it without knowing which state it
     * is.
     */
    val sourceName: String

    /**
     * Started, with no probe progress reported yet.
     */
    data class Running(override val sourceName: String) : SourceTestUi

    /** Test in progress with its current probe progress. */
    data class Measuring(
        override val sourceName: String,
        val progress: ProbeProgress,
    ) : SourceTestUi

    /**
     * Test concluded. [limit] is the connection cap when known.
     */
    data class Done(
        override val sourceName: String,
        val result: SourceTestResult,
        val limit: ConnectionLimit? = null,
    ) : SourceTestUi
}
