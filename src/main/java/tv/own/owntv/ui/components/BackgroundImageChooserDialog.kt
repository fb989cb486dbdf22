/*
 * Composables for picking a background image from the device or another device, showing the state
 * of the companion server that receives it, and a function that copies a chosen image into a
 * folder. BackgroundImageChooserDialog only reports choices through its callbacks.
 * RemoteBackgroundDialog starts the server on port 8089 when it enters composition, hands each
 * file from its images flow to onImageReceived, and stops the server when it leaves.
 * StageCompanionStatus draws the current CompanionServerState. ingestBackgroundImage writes a
 * timestamped copy and then removes every other file in the folder, returning the new path.
 */
package tv.own.owntv.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.R
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Popup with two pick options and, only when hasImage is true, a danger-styled clear option; every
 * choice goes straight to the matching callback, and focus starts on the device option.
 */
@Composable
fun BackgroundImageChooserDialog(
    hasImage: Boolean,
    onPickLocal: () -> Unit,
    onPickRemote: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    val firstAction = remember { FocusRequester() }
    // A short pause lets the popup compose before focus is requested; runCatching swallows the
    // failure that requestFocus raises if the requester is not yet attached.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstAction.requestFocus() }
    }
    StagePopup(
        title = stringResource(R.string.setup_background_image),
        body = stringResource(R.string.setup_background_image_description),
        width = 760.mpx,
        onDismiss = onDismiss
    ) {
        StagePopupOption(
            title = stringResource(R.string.setup_from_device),
            onClick = onPickLocal,
            modifier = Modifier.focusRequester(firstAction),
            leading = { Icon(Icons.Outlined.Tv, contentDescription = null) }
        )
        StagePopupOption(
            title = stringResource(R.string.setup_from_phone),
            onClick = onPickRemote,
            leading = { Icon(Icons.Outlined.PhoneAndroid, contentDescription = null) }
        )
        if (hasImage) {
            StagePopupOption(
                title = stringResource(R.string.common_clear),
                onClick = onClear,
                danger = true,
                leading = { Icon(Icons.Outlined.Delete, contentDescription = null) }
            )
        }
    }
}

/**
 * Runs the companion server for as long as this popup is on screen, and picks the extra button
 * from state: retry on Failed, a new-PIN restart on Locked, none otherwise.
 */
@Composable
fun RemoteBackgroundDialog(
    state: CompanionServerState,
    images: kotlinx.coroutines.flow.Flow<File>,
    onStart: (Int) -> Unit,
    onStop: () -> Unit,
    onImageReceived: (File) -> Unit,
    onDismiss: () -> Unit
) {
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstFocus.requestFocus() }
    }
    // Keyed on Unit, so the server starts once per entry into composition and recomposition never
    // restarts it.
    LaunchedEffect(Unit) {
        onStart(8089)
    }
    // Keyed on the flow instance: passing a new flow cancels collection of the old one and starts
    // collecting the new one.
    LaunchedEffect(images) {
        images.collect { onImageReceived(it) }
    }
    // Pairs with the start above, so dismissing the popup or leaving the screen always shuts the
    // server down.
    DisposableEffect(Unit) { onDispose { onStop() } }
    // Restarts on the same port; remembered per onStart so the buttons get a stable lambda.
    val restart = remember(onStart) { { onStart(8089) } }

    StagePopup(
        title = stringResource(R.string.setup_send_from_phone),
        body = stringResource(R.string.setup_phone_background_description),
        width = 820.mpx,
        onDismiss = onDismiss,
        buttons = {
            if (state is CompanionServerState.Failed) {
                StageButton(
                    stringResource(R.string.setup_try_again),
                    onClick = restart,
                    height = 56.mpx,
                    fontSize = 19
                )
            } else if (state == CompanionServerState.Locked) {
                StageButton(
                    stringResource(R.string.setup_start_again_new_pin),
                    onClick = restart,
                    height = 56.mpx,
                    fontSize = 19
                )
            }
            StageButton(
                stringResource(R.string.common_cancel),
                onClick = onDismiss,
                modifier = Modifier.focusRequester(firstFocus),
                height = 56.mpx,
                fontSize = 19
            )
        }
    ) {
        StageCompanionStatus(state)
    }
}

@Composable
fun StageCompanionStatus(state: CompanionServerState) {
    val text = StageColors.Text
    val muted = StageColors.Muted
    val danger = StageColors.Danger
    val body = stageText(size = 18, weight = 500)
    when (state) {
        // Idle and Starting show the same progress text.
        CompanionServerState.Idle, CompanionServerState.Starting -> {
            Text(
                stringResource(R.string.setup_opening_server),
                color = muted,
                style = body
            )
        }
        is CompanionServerState.Listening -> {
            Row(horizontalArrangement = Arrangement.spacedBy(28.mpx), verticalAlignment = Alignment.CenterVertically) {
                // The QR image appears only when the state carries one; the white backing and
                // padding keep the code on a light field against the dark popup.
                state.qr?.let { qr ->
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = stringResource(R.string.common_qr_code_companion_url),
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.size(200.mpx).clip(RoundedCornerShape(16.mpx)).background(Color.White).padding(12.mpx)
                    )
                }
                Column {
                    Text(stringResource(R.string.setup_enter_pin_browser), color = muted, style = body)
                    Text(state.pin, color = stageAccent.accent, style = stageText(size = 52, weight = 800, letterSpacing = TextUnit(0.18f, TextUnitType.Em)))
                    Text(stringResource(R.string.setup_open_url), color = muted, style = body, modifier = Modifier.padding(top = 12.mpx))
                    // Each reachable URL is listed on its own line under the PIN.
                    state.urls.forEach { url -> Text(url, color = text, style = stageText(size = 20, weight = 700)) }
                }
            }
        }
        is CompanionServerState.Failed -> Text(state.failure.displayText(), color = danger, style = body)
        CompanionServerState.Locked -> Text(companionLockedText(), color = danger, style = body)
    }
}

@Throws(IOException::class)
fun ingestBackgroundImage(source: File, dir: File): String {
    // The folder is created on first use, and every file in it other than the new copy is deleted
    // afterwards, not only earlier backgrounds.
    if (!dir.exists()) dir.mkdirs()
    // The source extension is kept in lower case, so photo.JPG gives jpg; a file with no extension
    // is saved as png.
    val ext = source.extension.ifBlank { "png" }.lowercase()
    val target = File(dir, "background_${System.currentTimeMillis()}.$ext")
    // A source that can't be opened touches nothing; a copy that fails partway leaves no part behind.
    FileInputStream(source).use { input ->
        try {
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        } catch (e: IOException) {
            // The partial file is removed before the original IOException is rethrown to the
            // caller.
            runCatching { target.delete() }
            throw e
        }
    }
    // Drop any previous background so the folder does not accumulate stale copies.
    dir.listFiles()?.forEach { if (it != target) runCatching { it.delete() } }
    // Old files are cleared only after a successful copy, so a failed ingest leaves the previous
    // background in place.
    return target.absolutePath
}
