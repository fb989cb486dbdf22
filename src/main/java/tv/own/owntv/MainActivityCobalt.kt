package tv.own.owntv

/**
 * Cobalt activity-alias host: runs the same [MainActivity].
 */
class MainActivityCobalt : MainActivity()
