package tv.own.owntv

/**
 * Board activity-alias host: runs the same [MainActivity].
 */
class MainActivityBoard : MainActivity()
