package tv.own.owntv.features.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import tv.own.owntv.features.epg.EpgMatchSummary

/** Stores each finished match in [finishedMatch] unless the guide is currently on screen. */
internal class FinishedMatchCollector(private val currentGuideOnScreen: State<Boolean>, private val finishedMatch: MutableState<EpgMatchSummary?>) : FlowCollector<EpgMatchSummary?> { override suspend fun emit(value: EpgMatchSummary?) { if (!currentGuideOnScreen.value) finishedMatch.value = value } }
