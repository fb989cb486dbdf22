package tv.own.owntv.features.recordings

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.RecordingEntity
import tv.own.owntv.core.database.entity.RecordingRuleEntity
import tv.own.owntv.core.model.RecordingStatus
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.recording.RecordingManager
import tv.own.owntv.core.recording.RecordingProgress
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.player.MediaMeta
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaylistItem

/** The recordings page: the active profile's recordings and rules, what records now, and the storage. */
@OptIn(ExperimentalCoroutinesApi::class)
class RecordingsViewModel(
    private val context: Context,
    private val settings: SettingsRepository,
    private val manager: RecordingManager,
    private val player: OwnTVPlayer,
    private val externalPlayer: ExternalPlayerLauncher,
) : ViewModel() {

    val recordings: StateFlow<List<RecordingEntity>> = settings.activeProfileId
        .flatMapLatest { manager.observe(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val rules: StateFlow<List<RecordingRuleEntity>> = settings.activeProfileId
        .flatMapLatest { manager.observeRules(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val progress: StateFlow<List<RecordingProgress>> = manager.progress

    val storage = manager.storageInfo()

    fun stop(id: Long) { viewModelScope.launch { manager.stop(id) } }

    fun cancel(id: Long) { viewModelScope.launch { manager.cancel(id) } }

    fun delete(id: Long) { viewModelScope.launch { manager.delete(id) } }

    fun removeRule(rule: RecordingRuleEntity) { viewModelScope.launch { manager.removeRule(rule) } }

    /** Plays a finished recording from its file, in the external player when one is chosen for movies. */
    fun play(r: RecordingEntity) {
        val path = r.filePath ?: return
        if (r.status != RecordingStatus.COMPLETED) return
        viewModelScope.launch {
            val uri = Uri.fromFile(File(path)).toString()
            if (settings.externalPlayerMovies.first() && externalPlayer.launch(uri, r.title)) return@launch
            player.load(PlaylistItem(uri, MediaMeta(title = r.title, logoUrl = r.channelIconUrl)))
        }
    }
}
