/*
 * Fetches a session's category list by calling the supplied `fetchCategories` function directly,
 * so the caller chooses how categories are fetched.
 */
package tv.own.owntv.core.sync

import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StalkerSession

private suspend fun loadCategories(
    session: StalkerSession,
    fetchCategories: suspend (StalkerSession) -> List<StalkerClient.Genre>
): List<StalkerClient.Genre> =
    fetchCategories(session)
