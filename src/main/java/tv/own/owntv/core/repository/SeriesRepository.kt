package tv.own.owntv.core.repository

import tv.own.owntv.core.network.HttpClient

/**
 * Short label for an episode load failure: the HTTP status code, or the exception's
 * class name. Carries no exception message.
 */
internal fun episodeLoadFailure(e: Exception): String = when (e) {
    is HttpClient.HttpStatusException -> "HTTP ${e.code}"
    else -> e.javaClass.simpleName.ifEmpty { e.javaClass.name }
}
