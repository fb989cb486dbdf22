package tv.own.owntv.features.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import tv.own.owntv.core.customize.CategoryRestorePlan
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.MetadataCacheEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.features.customize.MoveTarget
import tv.own.owntv.features.live.LiveRailItem
import tv.own.owntv.features.shell.components.VodPosterArt
import tv.own.owntv.features.shell.components.vodRating
import tv.own.owntv.ui.components.InAppToastState
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.gridFocusTarget
import tv.own.owntv.ui.stage.StagePoster

@Composable
private fun LazyGridItemScope.moviePosterItem(
    movies: LazyPagingItems<MovieEntity>,
    posterW: Dp,
    contextFocus: FocusRequester,
    targetMovieId: Long?,
    selFocus: FocusRequester,
    firstItemFocus: FocusRequester,
    onMovieFocus: (MovieEntity) -> Unit,
    startMovie: (MovieEntity) -> Unit,
    movieProgress: State<Map<Long, PlaybackProgressEntity>>,
    vm: MovieViewModel,
    contextMovieId: MutableState<Long?>,
    openMenu: (MovieEntity, Int) -> Unit,
    posterOf: (MovieEntity) -> String?,
    index: Int,
) {
    // A paging placeholder is null, so that cell renders nothing until its movie is loaded.
    val movie = movies[index] ?: return
    val progress = movieProgress.value[movie.id]
    // A movie with no progress record counts as not completed.
    val completed = progress?.let { vm.isMovieCompleted(it) } ?: false
    // The poster is 1.5 times as tall as it is wide. For example, 120.dp wide gives 180.dp tall.
    StagePoster(
        title = movie.name,
        onPlay = { startMovie(movie) },
        cardWidth = posterW,
        posterHeight = posterW * 1.5f,
        modifier = Modifier
            .gridFocusTarget(
                keyId = movie.id,
                index = index,
                focusedKeyId = contextMovieId.value,
                triggerRequester = contextFocus,
                targetKeyId = targetMovieId,
                targetRequester = selFocus,
                firstRequester = firstItemFocus,
            )
            .onFocusChanged { focus ->
                if (focus.isFocused) onMovieFocus(movie)
            }
            .onPreviewKeyEvent(moviePreviewKeyHandler(openMenu, movie, index)),
        rating = movie.rating?.takeIf { it > 0 }?.let { vodRating(it) },
        onOpenMenu = { openMenu(movie, index) },
        true,
        // Watched fraction; null when the duration is unknown.
        progressFraction = progress?.let { p ->
            if (p.durationMs > 0) p.positionMs.toFloat() / p.durationMs else null
        },
        completed = completed,
    ) {
        VodPosterArt(poster = posterOf(movie), fallbackIcon = OwnTVIcon.MOVIES)
    }
}
/**
 * Acts only on key-up, so a held key fires once. Returning true consumes the Menu key so nothing
 * else handles it. Every other key and every key-down returns false and passes through.
 */
private fun moviePreviewKeyHandler(
    openMenu: (MovieEntity, Int) -> Unit,
    movie: MovieEntity,
    index: Int,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type != KeyEventType.KeyUp) return@handler false
    when (event.key) {
        Key.Menu -> {
            openMenu(movie, index)
            true
        }
        else -> false
    }
}
private fun playFromResume(
    vm: MovieViewModel,
    movie: MovieEntity,
    pos: Long,
    goFullscreen: () -> Unit,
    resumePromptState: MutableState<Pair<MovieEntity, Long>?>,
) {
    // The resume prompt is cleared before playback, and playback starts at the saved position.
    setResumePrompt(resumePromptState, null)
    vm.play(movie, startMs = pos)
    goFullscreen()
}
private fun playFromStart(
    vm: MovieViewModel,
    movie: MovieEntity,
    goFullscreen: () -> Unit,
    resumePromptState: MutableState<Pair<MovieEntity, Long>?>,
) {
    // This also clears the prompt, but it ignores the saved position and starts at 0.
    setResumePrompt(resumePromptState, null)
    vm.play(movie, startMs = 0L)
    goFullscreen()
}
private fun isInHistory(inHistoryState: State<Boolean>): Boolean {
    return inHistoryState.value
}
private fun trailerAction(trailerKey: String?, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, trailerTitleState: MutableState<String?>, trailerVideoKeyState: MutableState<String?>) {
    // Without a trailer key this does nothing, and the context menu stays open.
    trailerKey?.let { key ->
        setContextMovie(contextMovieState, null)
        setTrailerTitle(trailerTitleState, movie.name)
        setTrailerVideoKey(trailerVideoKeyState, key)
    }
}
private fun playExternalAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    vm.playExternal(movie)
}
private fun downloadAction(alreadyDownloaded: Boolean, toast: InAppToastState, alreadyDownloadedMessage: String, vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    // The menu closes either way. An already downloaded movie only shows the message and starts no
    // new download.
    if (alreadyDownloaded) toast.show(alreadyDownloadedMessage) else vm.download(movie)
}
private fun removeFromHistoryAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    // History removal is requested before the context menu is cleared.
    vm.removeFromHistory(movie.id)
    setContextMovie(contextMovieState, null)
}
private fun enterMoveAction(vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, selectedKeyState: State<LiveKey>) {
    setContextMovie(contextMovieState, null)
    vm.enterMoveMode(movie, selectedKey(selectedKeyState))
}
private fun moveOriginAction(vm: MovieViewModel, movie: MovieEntity, selectedKeyState: State<LiveKey>, moveOriginKeyState: MutableState<String?>, railItemsState: State<List<LiveRailItem>>, moveOriginNameState: MutableState<String?>, moveItemState: MutableState<MovieEntity?>, contextMovieState: MutableState<MovieEntity?>) {
    // The selected key is read separately for the origin key and the origin name.
    setMoveOriginKey(moveOriginKeyState, when (val s = selectedKey(selectedKeyState)) {
        is LiveKey.Custom -> s.id
        // Favorites use a fixed key. Keys other than Custom, Favorites and Folder leave the origin
        // null.
        LiveKey.Favorites -> "__fav__"
        is LiveKey.Folder -> vm.folderKey(s.id)
        else -> null
    })
    // If no rail item matches the selected key, the origin name is null.
    setMoveOriginName(moveOriginNameState, railItems(railItemsState).firstOrNull { it.key == selectedKey(selectedKeyState) }?.title)
    setMoveItem(moveItemState, movie)
    setContextMovie(contextMovieState, null)
}
private fun detailsAction(cacheForM: MetadataCacheEntity?, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, detailsMovieState: MutableState<MovieEntity?>) {
    // Without cached metadata this does nothing, so the menu stays open and no details are shown.
    if (cacheForM == null) return
    setContextMovie(contextMovieState, null)
    setDetailsMovie(detailsMovieState, movie)
}
/**
 * The message is shown before the metadata refetch is requested.
 */
private fun refetchTmdbAction(toast: InAppToastState, refetchingTmdbMessage: String, vm: MovieViewModel, movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    toast.show(refetchingTmdbMessage)
    vm.refetchMovieMeta(movie)
}
private fun setTmdbNameAction(movie: MovieEntity, contextMovieState: MutableState<MovieEntity?>, setTmdbNameMovieState: MutableState<MovieEntity?>) {
    setContextMovie(contextMovieState, null)
    setSetTmdbNameMovie(setTmdbNameMovieState, movie)
}
private fun moveTargets(moveTargetsState: State<List<MoveTarget>>): List<MoveTarget> {
    return moveTargetsState.value
}
private fun moveToTargetAction(vm: MovieViewModel, movie: MovieEntity, originKey: String?, moveItemState: MutableState<MovieEntity?>, targetId: String, keepInOrigin: Boolean) {
    // keepInOrigin is passed through with the origin key, which may be null. The move selection is
    // cleared after the request.
    vm.moveToCategory(CustomizeKeys.movie(movie), movie.id, originKey, targetId, keepInOrigin)
    setMoveItem(moveItemState, null)
}
private fun tmdbNamePrefill(prefillState: MutableState<MovieViewModel.TmdbNamePrefill?>): MovieViewModel.TmdbNamePrefill? {
    return prefillState.value
}
private fun setTmdbNamePrefill(prefillState: MutableState<MovieViewModel.TmdbNamePrefill?>, prefill: MovieViewModel.TmdbNamePrefill?) {
    prefillState.value = prefill
}
/**
 * The name dialog closes before the new name is applied, and the message shows after the call.
 */
private fun applyTmdbNameAction(vm: MovieViewModel, movie: MovieEntity, toast: InAppToastState, researchingTmdbMessage: String, setTmdbNameMovieState: MutableState<MovieEntity?>, title: String, year: Int?) {
    setSetTmdbNameMovie(setTmdbNameMovieState, null)
    vm.setMovieTmdbName(movie, title, year)
    toast.show(researchingTmdbMessage)
}
/**
 * Like applying a name, this closes the dialog before clearing and shows the same message.
 */
private fun clearTmdbNameAction(vm: MovieViewModel, movie: MovieEntity, toast: InAppToastState, researchingTmdbMessage: String, setTmdbNameMovieState: MutableState<MovieEntity?>) {
    setSetTmdbNameMovie(setTmdbNameMovieState, null)
    vm.clearMovieTmdbName(movie)
    toast.show(researchingTmdbMessage)
}
private fun restorePlan(restorePlanState: State<CategoryRestorePlan?>): CategoryRestorePlan? {
    return restorePlanState.value
}
private fun hideCategoryAction(vm: MovieViewModel, item: LiveRailItem, contextCategoryState: MutableState<LiveRailItem?>) {
    vm.hideCategory(item.key)
    setContextCategory(contextCategoryState, null)
}
private fun enterCategoryMoveAction(vm: MovieViewModel, item: LiveRailItem) {
    vm.enterCategoryMoveMode(item.key)
}
private fun restoreCategoryAction(vm: MovieViewModel, item: LiveRailItem, contextCategoryState: MutableState<LiveRailItem?>) {
    vm.restoreCategory(item.key)
    setContextCategory(contextCategoryState, null)
}
