/*
 * Packs the config, both flags and the nullable window into a list, in argument order.
 */
package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.WatchWindow

suspend fun matchSearch(config: SportsConfig, has: Boolean, asked: Boolean, window: WatchWindow?) =
    listOf(config, has, asked, window)
