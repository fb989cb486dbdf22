package tv.own.owntv.features.movies

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CategoryMove
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveRailItem

// Accessors for the movies screen's observed state and mutable state cells, a few
// small actions, and a scroll helper that moves either the list or the grid to an index.
private fun readRailItems(@Suppress("UNUSED_PARAMETER") state: State<List<LiveRailItem>>) = state.value

/**
 * Each reader returns state.value. When one is called during composition, the snapshot system
 * records that read, so the calling composable recomposes when the state changes, the same as
 * reading the value directly.
 */
private fun readSelectedKey(@Suppress("UNUSED_PARAMETER") state: State<LiveKey?>) = state.value

private fun readCount(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readFavoriteIds(@Suppress("UNUSED_PARAMETER") state: State<Set<Long>>) = state.value

private fun readSearchQuery(@Suppress("UNUSED_PARAMETER") state: State<String>) = state.value

private fun readSortMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.SortMode>,
) = state.value

private fun readStoredViewMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.VodViewMode>,
) = state.value

private fun readSelectedMovie(@Suppress("UNUSED_PARAMETER") state: State<MovieEntity?>) = state.value

private fun readSelectedMovieMeta(@Suppress("UNUSED_PARAMETER") state: State<MovieViewModel.MovieMeta?>) = state.value

private fun readMetadataMode(
    @Suppress("UNUSED_PARAMETER") state: State<MetadataMode>,
) = state.value

private fun readMoveState(@Suppress("UNUSED_PARAMETER") state: State<MovieViewModel.MovieMoveState?>) = state.value

private fun readCategoryMoveState(@Suppress("UNUSED_PARAMETER") state: State<CategoryMove?>) = state.value

private fun readContextMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

/**
 * Each writer assigns state.value, which invalidates any composition that read this cell and
 * schedules it to recompose.
 */
private fun writeContextMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readContextCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveRailItem?>) = state.value

private fun writeContextCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveRailItem?>, v: LiveRailItem?) {
    state.value = v
}

private fun readContextCategoryKey(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveKey?>) = state.value

private fun writeContextCategoryKey(@Suppress("UNUSED_PARAMETER") state: MutableState<LiveKey?>, v: LiveKey?) {
    state.value = v
}

private fun readRailFocusRow(@Suppress("UNUSED_PARAMETER") state: MutableState<Int?>) = state.value

private fun writeRailFocusRow(@Suppress("UNUSED_PARAMETER") state: MutableState<Int?>, v: Int?) {
    state.value = v
}

private fun readMoveItem(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

private fun writeMoveItem(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readMoveOriginKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun writeMoveOriginKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readMoveOriginName(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun writeMoveOriginName(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readCreatingCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>) = state.value

private fun writeCreatingCategory(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readDetailsMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

private fun writeDetailsMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readSetTmdbNameMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>) = state.value

private fun writeSetTmdbNameMovie(@Suppress("UNUSED_PARAMETER") state: MutableState<MovieEntity?>, v: MovieEntity?) {
    state.value = v
}

private fun readTrailerVideoKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun writeTrailerVideoKey(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readTrailerTitle(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>) = state.value

private fun writeTrailerTitle(@Suppress("UNUSED_PARAMETER") state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun readContextMovieSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<List<LinkedSubtitle>>) = state.value

private fun writeContextMovieSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<List<LinkedSubtitle>>, v: List<LinkedSubtitle>) {
    state.value = v
}

private fun readShowDeleteSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>) = state.value

private fun writeShowDeleteSubs(@Suppress("UNUSED_PARAMETER") state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readContextMovieId(@Suppress("UNUSED_PARAMETER") state: MutableState<Long?>) = state.value

private fun writeContextMovieId(@Suppress("UNUSED_PARAMETER") state: MutableState<Long?>, v: Long?) {
    state.value = v
}

private fun readContextMovieIndex(@Suppress("UNUSED_PARAMETER") state: MutableState<Int>) = state.value

private fun writeContextMovieIndex(@Suppress("UNUSED_PARAMETER") state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun readSelectedProgress(
    @Suppress("UNUSED_PARAMETER") state: State<PlaybackProgressEntity?>,
) = state.value

private fun readMovieProgress(
    @Suppress("UNUSED_PARAMETER") state: State<Map<Long, PlaybackProgressEntity>>,
) = state.value

private fun readDownloadStates(
    @Suppress("UNUSED_PARAMETER") state: State<Map<Long, DownloadEntity>>,
) = state.value

private fun readResumeMode(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.ResumeMode>,
) = state.value

private fun readExternalPlayerOn(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

// Goes fullscreen only when playback stays in the built-in player.
private fun goFullscreen(onFullscreen: () -> Unit, externalPlayerOn: State<Boolean>) {
    // When the external player setting is on, onFullscreen is never called here, so the screen
    // does not switch to fullscreen.
    if (!readExternalPlayerOn(externalPlayerOn)) {
        onFullscreen()
    }
}

private fun readResumePrompt(
    @Suppress("UNUSED_PARAMETER") state: MutableState<Pair<MovieEntity, Long>?>,
) = state.value

private fun writeResumePrompt(
    @Suppress("UNUSED_PARAMETER") state: MutableState<Pair<MovieEntity, Long>?>,
    v: Pair<MovieEntity, Long>?,
) {
    // One cell holds a single pair, so a new prompt replaces the previous one and only one movie
    // can be waiting on it at a time.
    state.value = v
}

private fun startMovie(
    scope: CoroutineScope,
    vm: MovieViewModel,
    goFullscreen: () -> Unit,
    resumeMode: State<SettingsRepository.ResumeMode>,
    resumePrompt: MutableState<Pair<MovieEntity, Long>?>,
    m: MovieEntity,
) {
    // startMovie returns as soon as the coroutine is launched, and the movie starts later on the
    // given scope. Cancelling that scope also cancels a start that has not finished.
    scope.launch {
        // resumeMode is passed as a State rather than as its current value. Any read inside the
        // coroutine sees the setting as it is at that moment, not as it was when startMovie was
        // called.
        runStartMovie(vm, m, goFullscreen, resumeMode, resumePrompt)
    }
}

/**
 * Starts [m] per the resume mode: a part-way movie resumes (ALWAYS), starts over (NEVER) or asks
 * through the resume prompt (ASK); a movie with no resume point starts from the beginning.
 */
private suspend fun runStartMovie(
    vm: MovieViewModel,
    m: MovieEntity,
    goFullscreen: () -> Unit,
    resumeMode: State<SettingsRepository.ResumeMode>,
    resumePrompt: MutableState<Pair<MovieEntity, Long>?>,
) {
    val resumeAt = vm.resumePositionOf(m)
    when {
        resumeAt != null && readResumeMode(resumeMode) == SettingsRepository.ResumeMode.ASK ->
            writeResumePrompt(resumePrompt, m to resumeAt)
        else -> {
            val start = if (readResumeMode(resumeMode) == SettingsRepository.ResumeMode.ALWAYS) resumeAt ?: 0L else 0L
            vm.play(m, startMs = start)
            goFullscreen()
        }
    }
}

private fun readVodLayout(
    @Suppress("UNUSED_PARAMETER") state: State<SettingsRepository.VodLayout?>,
) = state.value

private fun readCinematicDetailsPct(
    @Suppress("UNUSED_PARAMETER") state: State<Int>,
) = state.value

private fun readChNavEnabled(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

private fun readChNavUpSkip(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readChNavDownSkip(@Suppress("UNUSED_PARAMETER") state: State<Int>) = state.value

private fun readRememberMovies(
    @Suppress("UNUSED_PARAMETER") state: State<Boolean>,
) = state.value

// Scroll failures are swallowed; the screen simply stays where it was.
private suspend fun scrollToIndex(
    usesList: Boolean,
    effectiveListState: LazyListState,
    effectiveGridState: LazyGridState,
    index: Int,
) {
    // runCatching catches every Throwable, including CancellationException. A scroll that throws
    // or is cut short by cancellation therefore ends here and never reaches the caller, and
    // nothing tells the caller that the position did not change.
    runCatching {
        // Only the layout in use is scrolled. The other state keeps its old position, so this
        // index does not carry over when the view switches between list and grid.
        if (usesList) {
            effectiveListState.scrollToItem(index)
        } else {
            effectiveGridState.scrollToItem(index)
        }
    }
}
