/*
 * Shows the saved subtitles as one list held in a StateFlow, movie entries first and then episode
 * entries, read from the SubtitleController. The list is loaded once when the view model is
 * created. After each delete or delete-all the controller call finishes first, and then both kinds
 * are read again, so the list always comes from the store and is never patched by hand.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.dao.LinkedSubtitle
import tv.own.owntv.core.subtitles.SubtitleController

/** Settings list of the active profile's saved subtitles (movies, then episodes), each deletable. */
class DeleteSubtitlesViewModel(private val controller: SubtitleController) : ViewModel() {
    private val _saved = MutableStateFlow<List<LinkedSubtitle>>(emptyList())
    val saved: StateFlow<List<LinkedSubtitle>> = _saved.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The list is replaced as a whole: the "MOVIE" results come first, followed by the
        // "EPISODE" results.
        viewModelScope.launch { _saved.value = controller.saved("MOVIE") + controller.saved("EPISODE") }
    }

    fun delete(item: LinkedSubtitle) {
        viewModelScope.launch {
            controller.delete(item)
            // This re-read only starts after the delete returns, so the removed entry is already
            // gone from what saved gives back.
            _saved.value = controller.saved("MOVIE") + controller.saved("EPISODE")
        }
    }

    fun deleteAll() {
        viewModelScope.launch {
            controller.deleteAll()
            _saved.value = controller.saved("MOVIE") + controller.saved("EPISODE")
        }
    }
}
