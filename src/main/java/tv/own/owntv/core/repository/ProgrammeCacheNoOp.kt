/*
 * Suspend callable that accepts a programme's channel, title and description and does nothing.
 */
package tv.own.owntv.core.repository

internal class ProgrammeCacheNoOp {
    suspend operator fun invoke(
        channelId: String?,
        title: String,
        desc: String?,
    ) = Unit
}
