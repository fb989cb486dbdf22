/*
 * Runs subtitle searches through SubtitleController and applies the chosen result, exposing the
 * popup's state as flows. start, editSearch, showAllLanguages and retry each set the query or
 * language scope and run one search, and a new search cancels the one in flight. The hits of the
 * last search are kept by file id, and selectResult reads them back to apply the chosen file.
 * Service refusals and IO failures become a UiState instead of escaping, and a successful apply
 * emits once on applied.
 */
package tv.own.owntv.features.subtitles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.subtitles.SubtitleHit
import tv.own.owntv.core.subtitles.SubtitleRepository
import tv.own.owntv.core.subtitles.SubtitleServiceException

/** The subtitle search popup: searches for the playing item and applies the chosen result. */
class SubtitleSearchViewModel(private val controller: SubtitleController) : ViewModel() {
    /**
     * A UI copy of a hit; selectResult finds the full hit again by fileId.
     */
    data class Result(val fileId: Long, val language: String, val release: String, val fileName: String, val hashMatch: Boolean) {
        internal constructor(hit: SubtitleHit) : this(hit.fileId, hit.language, hit.release, hit.fileName, hit.hashMatch)
    }

    sealed interface UiState {
        data class SignedOut(val sessionExpired: Boolean) : UiState
        data object Loading : UiState
        data class Empty(val showingAllLanguages: Boolean) : UiState
        data class Error(val kind: ErrorKind) : UiState
        data class Results(val results: List<Result>, val showingAllLanguages: Boolean) : UiState

        enum class ErrorKind { LIMIT_REACHED, NETWORK }
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Null while idle; a non-null value blocks any further selection until the download ends.
     */
    private val _applying = MutableStateFlow<Long?>(null)
    /** The file id being downloaded, if any. */
    val applying: StateFlow<Long?> = _applying.asStateFlow()
    val quotaNote: StateFlow<SubtitleRepository.Quota?> = controller.quota
    /**
     * With no collector the event is dropped; the spare buffer slot lets emit return without
     * waiting for a slow collector.
     */
    private val _applied = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val applied: SharedFlow<Unit> = _applied

    /** The playing item's title, the first query. */
    val initialQuery: String get() = controller.context.value.title
    private var query = ""
    private var allLanguages = false
    /**
     * The hits of the latest successful search, keyed by file id.
     */
    private val hits = mutableMapOf<Long, SubtitleHit>()
    private var searchJob: Job? = null

    fun start() {
        query = initialQuery
        allLanguages = false
        search()
    }

    fun editSearch(q: String) {
        query = q
        search()
    }

    fun showAllLanguages() {
        allLanguages = true
        search()
    }

    fun retry() = search()

    private fun search() {
        // Loading shows at once, before the earlier job is cancelled and the new one starts.
        _state.value = UiState.Loading
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _state.value = failureState {
                val found = controller.search(query, allLanguages)
                // Cleared only after a search returns, so a failed search keeps the earlier hits
                // for selectResult.
                hits.clear()
                found.forEach { hits[it.fileId] = it }
                // The same allLanguages flag goes into Empty and Results, so the popup can tell
                // which scope it shows.
                if (found.isEmpty()) UiState.Empty(allLanguages) else UiState.Results(found.map(::Result), allLanguages)
            } ?: return@launch
        }
    }

    fun selectResult(result: Result) {
        // One download at a time; a result missing from the current hits is ignored.
        if (_applying.value != null) return
        val hit = hits[result.fileId] ?: return
        _applying.value = result.fileId
        viewModelScope.launch {
            // The block returns null on success, so any non-null value is the failure state to
            // show.
            val failed = failureState { controller.apply(hit, query); null }
            // Cleared before reporting, so the spinner stops after a success and after a handled
            // failure.
            _applying.value = null
            if (failed == null) _applied.emit(Unit) else _state.value = failed
        }
    }

    /** Runs [block]; a refusal or network failure becomes the state that tells it. */
    private suspend fun failureState(block: suspend () -> UiState?): UiState? = try {
        block()
    } catch (e: SubtitleServiceException) {
        // An expired session is checked before the limit; any other service refusal counts as a
        // network error.
        when {
            e.sessionExpired -> UiState.SignedOut(controller.sessionExpired)
            e.limitReached -> UiState.Error(UiState.ErrorKind.LIMIT_REACHED)
            else -> UiState.Error(UiState.ErrorKind.NETWORK)
        }
    } catch (e: java.io.IOException) {
        // IO failures also show as a network error; other exceptions propagate to the coroutine.
        UiState.Error(UiState.ErrorKind.NETWORK)
    }
}
