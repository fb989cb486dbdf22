package tv.own.owntv.core.home

/** Newest-first ordering for [HeroCandidate] by [HeroCandidate.engagedAt]. */
internal class HeroCandidateByEngagedAtDesc : Comparator<HeroCandidate> {
    /**
     * Arguments are swapped so a larger engagedAt sorts first.
     */
    override fun compare(left: HeroCandidate, right: HeroCandidate): Int =
        right.engagedAt.compareTo(left.engagedAt)
}
