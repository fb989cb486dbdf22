package tv.own.owntv.core.sync

import tv.own.owntv.core.parser.XtCategory

/**
 * Per-category fallback for any categories the bulk listing omitted. Fetches them by their own
 * category id. Nothing missing -> never called -> no extra requests.
 */
internal suspend fun XtreamSyncer.XtreamStreams.backfillCategory(cat: XtCategory, add: suspend (it: Any) -> Unit) =
    byCategory(cat, add)
