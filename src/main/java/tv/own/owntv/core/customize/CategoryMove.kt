package tv.own.owntv.core.customize

/**
 * One item slid along the category rail: which rows make up the rail (with the
 * moved one already re-ranked to its preview slot) and which of them currently
 * carries the in-flight move marker.
 */
data class CategoryMove(
    val rows: List<CustomizedCategory>,
    val activeIndex: Int,
    // Stable identity of the in-flight row: `moved` re-derives positions from
    // the previous preview order, so the row's index is not stable across a
    // slide — but its key is.
    val targetKey: String,
) {
    /**
     * Rebuilt from rows on each read, so it follows every slide.
     */
    val items: List<String> get() = rows.map { it.displayName }
    val keys: List<String> get() = rows.map { it.key }

    /** One slide step, or null at an edge. */
    fun moved(kind: MoveKind): CategoryMove? {
        // The block spans one row, activeIndex to activeIndex; at a rail edge moveBlock gives
        // null, and so does this step.
        val moved = moveBlock(rows, activeIndex, activeIndex, kind) ?: return null
        // Found by key, not by offset, because moveBlock hands back a reordered list.
        val index = moved.indexOfFirst { it.key == targetKey }
        return copy(rows = moved, activeIndex = index)
    }

    companion object {
        /** Starts a move session on [targetKey]; null when it no longer exists. */
        fun begin(rows: List<CustomizedCategory>, targetKey: String): CategoryMove? {
            val index = rows.indexOfFirst { it.key == targetKey }
            return if (index < 0) null else CategoryMove(rows, index, targetKey)
        }
    }
}
