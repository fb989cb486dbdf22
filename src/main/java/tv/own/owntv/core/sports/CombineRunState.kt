package tv.own.owntv.core.sports

/** Combines the three run-state signals into one emission. */
internal suspend fun combineRunState(
    f: Set<String>, s: Int, m: AutoRebuild,
): Triple<Set<String>, Int, AutoRebuild> = Triple(f, s, m)
