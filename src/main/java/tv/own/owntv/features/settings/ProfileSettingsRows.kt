package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.features.profiles.ProfileEditorDialog
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel
import tv.own.owntv.features.profiles.ProfilesViewModel
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.longPressMenuGuard
import tv.own.owntv.ui.stage.StageTag
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

/**
 * Profiles block for Settings: one row per profile plus an "Add profile" row, with
 * the editor and delete-confirm dialogs. All list state (profiles, active id,
 * editor and delete-confirm flags) lives in here.
 */

// returnTo id that stands for the "Add profile" row.
private const val ADD_ROW = -1L

/** Number of profiles. */
@Composable
fun profileCount(): Int {
    val vm = koinViewModel<ProfilesViewModel>()
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    return profiles.size
}

@Composable
fun ProfileSettingsRows() {
    val vm = koinViewModel<ProfilesViewModel>()
    val gateSession = koinViewModel<ProfileGateSessionViewModel>()
    val profiles by vm.profiles.collectAsStateWithLifecycle()
    val activeProfileId by vm.activeProfileId.collectAsStateWithLifecycle()
    val defaultProfileName = stringResource(R.string.profiles_default_name)

    // Which dialog is open.
    var editing by remember { mutableStateOf<ProfileEntity?>(null) }
    // Creating has no entity to hold, so a flag is enough; the editor gets a null profile.
    var creating by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<ProfileEntity?>(null) }
    // Id of the row to refocus once the open dialog closes (ADD_ROW for the Add row).
    var returnTo by remember { mutableStateOf<Long?>(null) }

    // Focus requesters of the profile rows, keyed by profile id.
    val rowFocus = remember { HashMap<Long, FocusRequester>() }
    // Focus of the "Add profile" row.
    val addFocus = remember { FocusRequester() }

    // Once no dialog is open, wait a frame and return focus to the row that opened
    // it, falling back to the last profile row and then to the Add row.
    LaunchedEffect(editing, creating, confirmDelete, profiles) {
        // While any dialog is open, nothing happens; the effect reruns when its flag clears
        // because it is keyed on the dialog state.
        if (editing != null || creating || confirmDelete != null) return@LaunchedEffect
        // With no origin row recorded, as on first composition, focus is left alone.
        val id = returnTo ?: return@LaunchedEffect
        // Waiting one frame lets the closed dialog leave the composition and the rows reattach;
        // requesting focus earlier can fail.
        withFrameNanos { }
        val target =
            rowFocus[id]?.takeIf { profiles.any { p -> p.id == id } }
                ?: profiles.lastOrNull()?.let { rowFocus[it.id] }
                ?: addFocus
        // requestFocus throws when its requester is not attached to any node, so a failure is
        // swallowed. The Add row is focused directly; for a deleted profile, the target falls back
        // to the last profile row, then the Add row.
        runCatching { if (id == ADD_ROW) addFocus.requestFocus() else target.requestFocus() }
        // Cleared so later profile list updates, which rerun this effect, don't pull focus back.
        returnTo = null
    }

    val kidsTag = stringResource(R.string.profiles_kids_tag).uppercase()
    val pinTag = stringResource(R.string.profiles_pin).uppercase()

    // One help panel shared by all rows.
    val help = SettingHelp(
        title = stringResource(R.string.profiles_title),
        body = stringResource(R.string.settings_help_profiles),
        hints = listOf(
            stringResource(R.string.common_ok) to stringResource(R.string.common_edit),
            stringResource(R.string.common_back) to stringResource(R.string.common_nav_settings),
        ),
    )

    // Each row's FocusRequester is remembered per profile id, so rows keep their requester when
    // the list reorders.
    profiles.forEach { profile ->
        val isActive = profile.id == activeProfileId
        // "in use · kids · pin lock".
        val sub = listOfNotNull(
            if (isActive) stringResource(R.string.settings_profile_in_use) else null,
            if (profile.isKids) stringResource(R.string.settings_profile_kids) else null,
            stringResource(
                if (profile.pinHash != null) R.string.settings_profile_pin_lock
                else R.string.settings_profile_no_lock,
            ),
        ).joinToString(stringResource(R.string.content_epg_bits_separator))
        val inUse = stringResource(R.string.settings_profile_in_use).uppercase()
        val accent = stageAccent.accent
        StageSettingRow(
            icon = OwnTVIcon.PERSON,
            title = profile.name,
            line = sub,
            value = SettingValue.Custom {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the active profile gets the accent tag, and it has no chevron.
                    if (isActive) StageTag(inUse, accent = accent)
                    if (profile.isKids) StageTag(kidsTag)
                    if (profile.pinHash != null) StageTag(pinTag)
                    if (!isActive) {
                        OwnTVIcon(
                            OwnTVIcon.CHEVRON,
                            StageColors.Muted,
                            Modifier.size(20.mpx),
                        )
                    }
                }
            },
            onClick = {
                returnTo = profile.id
                editing = profile
            },
            // Delete; hidden when only one profile is left.
            onLongClick = if (profiles.size > 1) {
                {
                    // This lambda exists only while two or more profiles remain, so the last
                    // profile can never be deleted from this row.
                    returnTo = profile.id
                    confirmDelete = profile
                }
            } else null,
            help = help,
            modifier = Modifier.focusRequester(
                remember(profile.id) { rowFocus.getOrPut(profile.id) { FocusRequester() } },
            ),
        )
    }

    // "Add profile" row, always shown after the profiles.
    StageSettingRow(
        icon = OwnTVIcon.SPARKLE,
        title = stringResource(R.string.settings_profile_add),
        line = stringResource(R.string.settings_profile_add_line),
        value = null,
        onClick = {
            returnTo = ADD_ROW
            creating = true
        },
        help = help,
        modifier = Modifier.focusRequester(addFocus),
    )

    // existingNames holds trimmed, lowercased names, so " Anna" and "anna" compare as the same
    // name.
    if (creating) {
        ProfileEditorDialog(
            profile = null,
            onDismiss = { creating = false },
            existingNames = profiles.map { it.name.trim().lowercase() }.toSet(),
            onSave = { name, avatar, isKids, pin, picture ->
                vm.create(name, avatar, isKids, pin, defaultProfileName, picture)
                creating = false
            },
        )
    }

    // The edited profile is left out of existingNames so keeping its own name doesn't count as a
    // duplicate. Its avatar path comes from the live list so a picture set or cleared while the
    // dialog is open shows at once.
    editing?.let { current ->
        ProfileEditorDialog(
            profile = current,
            onDismiss = { editing = null },
            existingNames = profiles.filter { it.id != current.id }
                .map { it.name.trim().lowercase() }.toSet(),
            // Avatar path is read from the current list rather than the captured entity.
            avatarPath = profiles.firstOrNull { it.id == current.id }
                ?.avatarPath.orEmpty(),
            onSetPicture = { picture -> vm.setPicture(current.id, picture) },
            onClearPicture = { vm.clearPicture(current.id) },
            onSave = { name, avatar, isKids, pin, _ ->
                // The picture argument is ignored; pictures go through onSetPicture / onClearPicture.
                vm.edit(current, name, avatar, isKids, pin)
                editing = null
            },
        )
    }

    // The active id is read before delete, so the session check compares against the profile that
    // was active before removal.
    confirmDelete?.let { pending ->
        ConfirmDialog(
            title = stringResource(R.string.profiles_delete_title, pending.name),
            message = stringResource(R.string.profiles_delete_message),
            onConfirm = {
                // Invalidate the gate session if the active profile is being deleted.
                gateSession.invalidateIfDeletingActiveProfile(pending.id, activeProfileId)
                vm.delete(pending)
                // Focus goes to the last profile left: the deleted one is still listed as the prompt closes.
                returnTo = profiles.last { it.id != pending.id }.id
                confirmDelete = null
            },
            onDismiss = { confirmDelete = null },
            // Opened by a long press on the row.
            modifier = Modifier.longPressMenuGuard(),
        )
    }
}
