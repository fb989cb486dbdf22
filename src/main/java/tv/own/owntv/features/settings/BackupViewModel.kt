package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.BackupContainer
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.isSealedContainer
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Backup and restore page: the chosen sections and password, writing a backup file, inspecting and
 * restoring one (from this device or received from the phone through the companion server).
 */
class BackupViewModel(
    private val backupManager: BackupManager,
    profileDao: ProfileDao,
    settings: SettingsRepository,
    private val companion: CompanionController,
) : ViewModel() {
    /** What the page shows: the last result or failure, and whether a job is running. */
    data class UiState(
        val busy: Boolean = false,
        val error: BackupError? = null,
        val wrongPassword: Boolean = false,
        /** A sealed backup was opened without a password. */
        val needsPassword: Boolean = false,
        val written: File? = null,
        val inspection: BackupManager.Inspection? = null,
        val restored: BackupManager.RestoreResult? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    val profiles: StateFlow<List<ProfileEntity>> =
        profileDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val lastBackupAt: StateFlow<Long> = settings.lastBackupAt.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0L)
    val lastBackupPath: StateFlow<String> = settings.lastBackupPath.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    val companionState: StateFlow<CompanionServerState> = companion.state
    val receivedBackups: Flow<File> = companion.backups

    /** Writes every section to a new file in [dir]; a password seals the file and keeps the credentials. */
    fun backUp(dir: File, password: String?) = run(BackupError.EXPORT) { write(dir, password) }

    /** Writes a new backup and offers it for the phone to download from the companion server on [port]. */
    fun sendToPhone(dir: File, password: String?, port: Int) = run(BackupError.EXPORT) {
        write(dir, password)
        companion.start(port)
    }

    private suspend fun write(dir: File, password: String?) {
        val file = File(dir.apply { mkdirs() }, "owntv-backup-${System.currentTimeMillis()}.json")
        backupManager.export(file, SECTIONS, password)
        companion.backupFile = file
        _state.update { it.copy(written = file) }
    }

    fun inspect(file: File, password: String?) = run(BackupError.READ) {
        if (password.isNullOrEmpty() && isSealedContainer(file)) return@run _state.update { it.copy(needsPassword = true) }
        val inspection = backupManager.inspect(file, password).getOrThrow()
        _state.update { it.copy(inspection = inspection) }
    }

    /** Restores the sections that the file holds. */
    fun restore(file: File, password: String?) = run(BackupError.IMPORT) {
        if (password.isNullOrEmpty() && isSealedContainer(file)) return@run _state.update { it.copy(needsPassword = true) }
        val held = backupManager.inspect(file, password).getOrThrow().sections
        val result = backupManager.restore(file, password, held)
        _state.update { it.copy(restored = result) }
    }

    /** Starts the companion server, offering the last backup for the phone to download. */
    fun startCompanion(port: Int) {
        if (companion.backupFile == null) companion.backupFile = lastBackupPath.value.takeIf { it.isNotEmpty() }?.let(::File)
        companion.start(port)
    }

    fun stopCompanion() = companion.stop()

    private fun run(kind: BackupError, job: suspend () -> Unit) {
        _state.value = UiState(busy = true)
        viewModelScope.launch {
            try {
                job()
            } catch (e: BackupContainer.WrongPasswordException) {
                _state.update { it.copy(error = kind, wrongPassword = true) }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                _state.update { it.copy(error = kind) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private companion object {
        /** The page backs up every section (it lists them all, checked). */
        val SECTIONS = BackupManager.Section.entries.toSet()
    }
}
