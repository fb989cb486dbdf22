package tv.own.owntv.core.stalker

/** A handshake's result: the portal's API endpoint and the token that authorizes each call to it. */
data class StalkerSession(val apiBase: String, val token: String)
