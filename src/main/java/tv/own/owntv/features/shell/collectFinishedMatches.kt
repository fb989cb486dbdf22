/*
 * Feeds each match-finished event from the EPG view model into shared state, dropping events while
 * the guide is on screen.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import tv.own.owntv.features.epg.EpgMatchSummary
import tv.own.owntv.features.epg.EpgViewModel

/**
 * Declared as Nothing, so it never returns normally and ends only by cancellation or an exception.
 */
internal suspend fun collectFinishedMatches(epgVm: EpgViewModel, currentGuideOnScreen: State<Boolean>, finishedMatch: MutableState<EpgMatchSummary?>): Nothing = epgVm.matchFinished.collect(FinishedMatchCollector(currentGuideOnScreen, finishedMatch))
