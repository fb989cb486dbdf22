/*
 * Makes the same SportsMemory lookup as matchFoundRememberedChannel, returning the remembered
 * channel for the match or null as given.
 */
package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.RememberedChannel
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.sports.SportsMemory
import tv.own.owntv.core.sports.model.Match

fun matchSearchRememberedChannel(
    config: SportsConfig,
    match: Match
): RememberedChannel? =
    SportsMemory.rememberedFor(config, match)
