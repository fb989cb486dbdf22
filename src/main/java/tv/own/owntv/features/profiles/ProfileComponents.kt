package tv.own.owntv.features.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.tv.material3.Text
import java.io.File
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StagePopupDivider
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.stage.StagePopupLabel
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StageSwitch
import tv.own.owntv.ui.theme.PopupFontTheme
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText
import tv.own.owntv.R

/**
 * Gemeinsames Grundgerüst der Profil-Dialoge: ein Stage-Popup mit Titel, Inhalt und Button-Leiste.
 */
@Composable
fun ProfileScrim(
    onDismiss: () -> Unit,
    title: String,
    width: Dp = 864.mpx,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = StagePopup(onDismiss, title, width = width, buttons = buttons, content = content)

/** PIN-Abfrage mit Ziffernfeld (4–6 Stellen); `compact` setzt den Dialog in die Popup-Schrift. */
@Composable
fun PinDialog(title: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit, compact: Boolean = false) {
    val body: @Composable () -> Unit = { PinDialogBody(title, onSubmit, onDismiss, compact) }
    // Both branches render the same body; compact only adds the popup font theme around it.
    if (compact) PopupFontTheme(content = body) else body()
}

@Composable
private fun PinDialogBody(title: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit, compact: Boolean) {
    // The field filter drops any edit longer than 6 characters or containing a non-digit, so pin
    // is always 0–6 digits. For example, "12a" and "1234567" are rejected, and OK is enabled from
    // 4 digits.
    var pin by remember { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not attached yet. runCatching swallows that, and
    // focus simply stays where it was.
    LaunchedEffect(Unit) { runCatching { fieldFocus.requestFocus() } }
    val ok = stringResource(R.string.common_ok)
    val cancel = stringResource(R.string.common_cancel)
    // Explizite Fokus-Reihenfolge Abbrechen ↔ OK.
    val cancelFocus = remember { FocusRequester() }
    val okFocus = remember { FocusRequester() }
    ProfileScrim(
        onDismiss,
        title,
        width = (if (compact) 560 else 700).mpx,
        buttons = {
            StagePopupButton(cancel, onClick = onDismiss,
                modifier = Modifier.focusRequester(cancelFocus).focusProperties { end = okFocus }, primary = false)
            StagePopupButton(ok, onClick = { onSubmit(pin) }, enabled = pin.length >= 4,
                modifier = Modifier.focusRequester(okFocus).focusProperties { start = cancelFocus })
        },
        content = {
            StageFieldRow(OwnTVIcon.PENCIL, stringResource(R.string.profiles_pin), pin, { if (it.length <= 6 && it.all(Char::isDigit)) pin = it }, singleLine = true, modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus), placeholder = stringResource(R.string.profiles_pin_placeholder),
                keyboardType = KeyboardType.NumberPassword)
        },
    )
}

/**
 * Profil-Editor zum Anlegen und Bearbeiten; nur Titel und Button-Text unterscheiden die beiden Fälle.
 * [avatarPath] ist ein bereits gesetztes eigenes Bild; [onSetPicture] und [onClearPicture] übernehmen
 * Setzen und Löschen, ohne sie hält der Dialog das Bild bis zum Bestätigen selbst.
 */
@Composable
fun ProfileEditorDialog(
    profile: ProfileEntity?,
    onSave: (name: String, avatarId: Int, isKids: Boolean, pin: String?, picture: File?) -> Unit,
    onDismiss: () -> Unit,
    existingNames: Set<String> = emptySet(),
    avatarPath: String = "",
    onSetPicture: ((File) -> Unit)? = null,
    onClearPicture: (() -> Unit)? = null,
) {
    var name by remember { mutableStateOf(profile?.name ?: "") }
    // −1 means no avatar and matches the first entry of the avatar row.
    val avatarIdState = remember { mutableIntStateOf(profile?.avatarId ?: -1) }
    var avatarId by avatarIdState
    var isKids by remember { mutableStateOf(profile?.isKids ?: false) }
    var pin by remember { mutableStateOf("") }
    // On confirm the PIN is sent as "" when removePin is set and as null when nothing was entered.
    // Otherwise the entered digits are sent, so the two empty cases stay distinct.
    var removePin by remember { mutableStateOf(false) }
    // Ein hier gewähltes Bild hat in der Vorschau Vorrang vor avatarPath und wird beim Bestätigen übergeben.
    var pendingPicture by remember { mutableStateOf<File?>(null) }
    // When set, the picture chooser is shown over the editor. Every chooser action resets it to
    // close the chooser.
    var pictureChoose by remember { mutableStateOf(false) }
    // A blank result means there is no picture. The option then shows the image icon and the
    // chooser offers no delete.
    val showPicture = pendingPicture?.absolutePath ?: avatarPath

    // Startfokus auf das Namensfeld.
    val nameFocus = remember { FocusRequester() }
    // Same guard as in the PIN dialog: a failed focus request is ignored rather than crashing the
    // dialog.
    LaunchedEffect(Unit) { runCatching { nameFocus.requestFocus() } }

    val nameClean = name.trim()
    // Only the trimmed, lowercased name is checked, so existingNames must hold lowercased names. A
    // blank name never counts as taken, because the confirm button already rejects it.
    val nameTaken = nameClean.isNotEmpty() && nameClean.lowercase() in existingNames
    ProfileScrim(
        onDismiss,
        stringResource(if (profile == null) R.string.profiles_new else R.string.profiles_edit),
        buttons = {
            StagePopupButton(stringResource(R.string.common_cancel), onClick = onDismiss, primary = false)
            // Bestätigen erst mit freiem Namen und gültiger, leerer oder entfernter PIN.
            StagePopupButton(stringResource(if (profile == null) R.string.profiles_create else R.string.profiles_save), onClick = { onSave(name, avatarId, isKids, if (removePin) "" else pin.ifBlank { null }, pendingPicture) }, enabled = name.isNotBlank() && !nameTaken && (removePin || pin.isEmpty() || pin.length >= 4))
        },
        content = {
            StageFieldRow(OwnTVIcon.PENCIL, stringResource(R.string.profiles_name), name, { name = it }, modifier = Modifier.fillMaxWidth().focusRequester(nameFocus), placeholder = stringResource(R.string.profiles_name_hint))
            if (nameTaken) Text(stringResource(R.string.profiles_name_taken), color = StageColors.Danger, modifier = Modifier.padding(top = 8.mpx), style = stageText(17, 600))
            StagePopupLabel(stringResource(R.string.profiles_avatar).uppercase(), Modifier.padding(top = 18.mpx))
            val accent = stageAccent.accent
            // Avatar-Auswahl in einer Reihe; −1 steht für "kein Avatar".
            val avatars = listOf(-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
            LazyRow(contentPadding = PaddingValues(6.mpx), horizontalArrangement = Arrangement.spacedBy(14.mpx)) {
                avatarPickerItems(avatars, accent, avatarIdState)
            }
            // Eigenes Bild: Vorschau, sobald eines gesetzt ist; die Auswahl öffnet einen eigenen Dialog.
            val hasPicture = showPicture.isNotBlank()
            StagePopupOption(
                title = stringResource(R.string.profiles_avatar_own_picture),
                onClick = { pictureChoose = true },
                leading = { _ -> if (hasPicture) OwnTVAvatar(avatarId, Modifier.size(44.mpx), showPicture) else StagePopupIcon(OwnTVIcon.IMAGE) },
            )
            // Schalter in derselben Liste, durch eine Stage-Trennlinie vom Abfragebereich abgehoben.
            StagePopupDivider()
            ToggleRow(stringResource(R.string.profiles_kids), stringResource(R.string.profiles_kids_description), isKids) { isKids = it }
            // Ein Profil mit PIN kann sie per Schalter entfernen.
            if (profile?.pinHash != null) {
                // Only an existing profile with a stored PIN hash can remove it. New profiles
                // never see this switch.
                ToggleRow(stringResource(R.string.profiles_remove_pin), stringResource(R.string.profiles_no_pin), removePin) { removePin = it }
            }
            if (!removePin) {
                // A PIN typed before switching on removePin stays in state while the field is
                // hidden. It is ignored on confirm, because removePin sends "".
                Spacer(Modifier.height(14.mpx))
                StageFieldRow(OwnTVIcon.PENCIL, stringResource(if (profile?.pinHash != null) R.string.profiles_change_pin else R.string.profiles_optional_pin), pin, { if (it.length <= 6 && it.all(Char::isDigit)) pin = it }, modifier = Modifier.fillMaxWidth(), placeholder = stringResource(R.string.profiles_pin_digits), singleLine = true, keyboardType = KeyboardType.NumberPassword)
            }
        },
    )
    // The callbacks return Unit, which is never null, so the elvis branch only runs when no
    // callback was passed. Only then does the dialog keep or drop the picture itself in
    // pendingPicture.
    if (pictureChoose) {
        // Auswahl für das eigene Bild: setzen, bei vorhandenem Bild auch löschen.
        ProfilePictureChooser(
            hasImage = showPicture.isNotBlank(),
            onPicked = { f -> onSetPicture?.invoke(f) ?: run { pendingPicture = f }; pictureChoose = false },
            onClear = { onClearPicture?.invoke() ?: run { pendingPicture = null }; pictureChoose = false },
            onDismiss = { pictureChoose = false },
        )
    }
}

/** Schalter-Zeile: Titel und Beschreibung, rechts der Schalter; ein Klick kehrt den Wert um. */
@Composable
private fun ToggleRow(label: String, desc: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The row holds no state of its own. It reports the inverted value and relies on the caller to
    // store it and pass it back as checked.
    StagePopupOption(
        title = label,
        onClick = { onToggle(!checked) },
        subtitle = desc,
    ) { _ -> StageSwitch(checked) }
}
