package tv.own.owntv.core.live

import tv.own.owntv.core.parser.XtEpgEntry

/** The programme on a channel now and the one after it, either of them unknown. */
data class EpgNowNext(val now: XtEpgEntry?, val next: XtEpgEntry?)
