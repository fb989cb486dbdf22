package tv.own.owntv.core.sports

/**
 * A remembered channel, stored as its display name and, when known, its country.
 */
public data class RememberedChannel(val name: String, val country: String? = null)
