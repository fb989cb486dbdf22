package tv.own.owntv.core.settings

/**
 * Bounds for channel navigation step amounts.
 */
object ChNavLimits {
    /** Default step size. */
    const val DEFAULT_SKIP: Int = 10

    /** Hard ceiling for the user-settable nav amount. */
    const val HARD_MAX: Int = 1000

    /** Step amounts above this threshold warrant a warning. */
    const val WARN_THRESHOLD: Int = 50
}
