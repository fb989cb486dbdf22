package tv.own.owntv.core.repository

/**
 * Verdict of classifying one guide entry against the stored programmes.
 */
internal sealed interface ProgrammeDecision {
    /** Never seen — brand-new programme. */
    data object New : ProgrammeDecision

    /** Seen and its content hash differs (an update of an existing programme). */
    data class Changed(val id: Long) : ProgrammeDecision

    /** Seen and content-identical, or a repeat of one already classified. */
    data object Unchanged : ProgrammeDecision

    /** Channel untracked (cap reached) — write-through. */
    data object WriteThrough : ProgrammeDecision
}
