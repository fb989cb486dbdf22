package tv.own.owntv.features.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** The label of a backup section. */
internal fun sectionLabelRes(section: BackupManager.Section): Int = when (section) {
    BackupManager.Section.SOURCES -> R.string.settings_group_sources
    BackupManager.Section.CUSTOMIZE -> R.string.settings_customize_title
    BackupManager.Section.SETTINGS -> R.string.common_nav_settings
    BackupManager.Section.FAVORITES -> R.string.content_category_favorites
    BackupManager.Section.HISTORY -> R.string.content_category_history
    BackupManager.Section.RESUME -> R.string.panel_continue_watching
    BackupManager.Section.MANUAL_REORDER -> R.string.backup_section_manual_order
}

/**
 * Backup and restore page: the sections a backup holds, an optional password, writing a backup,
 * sending a new one to the phone, restoring the last one, and restoring one sent from the phone.
 * [onBack] null when the page sits inside another screen (More), which handles Back itself.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BackupScreen(onBack: (() -> Unit)?, modifier: Modifier = Modifier, pageTarget: FocusRequester = remember { FocusRequester() }) {
    val vm: BackupViewModel = koinViewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val lastPath by vm.lastBackupPath.collectAsStateWithLifecycle()
    val companion by vm.companionState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val dir = remember { context.getExternalFilesDir("backups") ?: File(context.filesDir, "backups") }
    var password by remember { mutableStateOf("") }
    var remote by remember { mutableStateOf(false) }
    var export by remember { mutableStateOf(false) }

    Column(modifier.focusRequester(pageTarget).focusGroup(), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Text(stringResource(R.string.settings_backup_restore), color = StageColors.Text, style = stageText(28, 700))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.mpx), verticalArrangement = Arrangement.spacedBy(10.mpx)) {
            BackupSectionRows()
        }
        StageFieldRow(
            OwnTVIcon.BACKUP, stringResource(R.string.setup_password), password, { password = it },
            secondary = stringResource(R.string.backup_password_hint), keyboardType = KeyboardType.Password,
        )
        StageSettingRow(OwnTVIcon.DOWNLOADS, stringResource(R.string.backup_now), onClick = { vm.backUp(dir, password) }, enabled = !state.busy)
        if (lastPath.isNotEmpty()) {
            StageSettingRow(
                OwnTVIcon.REFRESH, stringResource(R.string.backup_restore_last), line = lastPath,
                onClick = { vm.restore(File(lastPath), password) }, enabled = !state.busy,
            )
        }
        StageSettingRow(
            OwnTVIcon.SEND, stringResource(R.string.settings_download_remote_title),
            line = stringResource(R.string.settings_download_remote_description),
            onClick = { vm.sendToPhone(dir, password, 8089); export = true }, enabled = !state.busy,
        )
        StageSettingRow(OwnTVIcon.PHONE, stringResource(R.string.settings_restore_remote_title), onClick = { remote = true })
        val status = when {
            state.busy -> stringResource(R.string.settings_preparing_backup)
            state.needsPassword -> stringResource(R.string.backup_needs_password)
            state.wrongPassword -> stringResource(R.string.backup_wrong_password)
            state.error != null -> stringResource(R.string.backup_failed)
            state.restored != null -> stringResource(R.string.backup_restored, state.restored!!.pendingUserData)
            state.written != null -> stringResource(R.string.backup_written, state.written!!.name)
            else -> null
        }
        status?.let { BackupScreenTextStyleLambda(it, if (state.error != null) StageColors.Danger else StageColors.Muted) }
        onBack?.let { StageButton(stringResource(R.string.common_back), it) }
    }
    if (export) RemoteBackupExportScreen(companion, state.busy, vm::stopCompanion, { export = false })
    if (remote) {
        RemoteBackupRestoreScreen(
            companion, vm.receivedBackups, vm::startCompanion, vm::stopCompanion,
            { file -> vm.restore(file, password); remote = false }, { remote = false },
        )
    }
}
