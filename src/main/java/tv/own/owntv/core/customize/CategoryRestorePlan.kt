package tv.own.owntv.core.customize

/**
 * A pending category restore: when run, the item keys whose customizations the restore wipes
 * (the section's own plans, such as the series one, are this function type).
 */
typealias CategoryRestorePlan = suspend () -> Set<String>
