/*
 * Wraps a play callback and one entry as a no-argument action.
 */
package tv.own.owntv.features.more

internal class HistoryEntryPlayAction(
    private val play: (HistoryEntry) -> Unit,
    private val entry: HistoryEntry,
) : () -> Unit {
    override fun invoke() = play(entry)
}
