/*
 * Shows a popup that lets the user browse device storage and pick either a folder or a file,
 * starting from a list of storage roots. StorageBrowser owns the popup and the new-folder dialog,
 * while StorageBrowserContent holds the navigation state: a current folder, or null for the roots
 * list, plus a storage-permission flag and a refresh counter. The counter, the folder, the mode
 * and the extension filter key a background listing load. Creating a folder takes a round trip:
 * the content hands a callback up through onNewFolder, StorageBrowser shows NewFolderDialog, and
 * the entered name flows back into that callback.
 */
package tv.own.owntv.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.own.owntv.R
import tv.own.owntv.core.storage.StorageAccess
import tv.own.owntv.features.settings.StageFieldRow
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

@Composable
fun StorageBrowser(
    title: String,
    mode: BrowseMode,
    onPick: (File) -> Unit,
    onDismiss: () -> Unit,
    fileExtensions: Set<String>? = null,
) {
    // Holds the callback that creates a folder from a name. A non-null value means the dialog is
    // showing, so clearing it hides the dialog.
    var newFolder by remember { mutableStateOf<((String) -> Unit)?>(null) }
    // Back presses are handled by the content itself (navigating to the parent folder)
    StagePopup(
        onDismiss = onDismiss,
        title = null,
        body = null,
        width = 900.mpx,
        dismissOnBackPress = false,
    ) {
        StorageBrowserContent(
            title = title,
            mode = mode,
            onPick = onPick,
            onDismiss = onDismiss,
            fileExtensions = fileExtensions,
            onNewFolder = { newFolder = it },
        )
    }
    // The dialog is composed beside the browser popup, not inside it. Both Create and dismiss
    // reset the state to null, but only Create runs the stored callback.
    newFolder?.let { onCreate ->
        NewFolderDialog(
            onCreate = { onCreate(it); newFolder = null },
            onDismiss = { newFolder = null },
        )
    }
}

@Composable
private fun StorageBrowserContent(
    title: String,
    mode: BrowseMode,
    onPick: (File) -> Unit,
    onDismiss: () -> Unit,
    fileExtensions: Set<String>?,
    onNewFolder: ((String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // The roots are read once and remembered for as long as the browser stays composed.
    val roots = remember { StorageAccess.storageRoots(context) }
    // Null means the roots list is shown rather than a folder.
    var current by remember { mutableStateOf<File?>(null) }
    var hasAccess by remember { mutableStateOf(StorageAccess.hasStorageAccess(context)) }
    // Bumped after a folder is created so that the listing below reloads even though the location
    // has not changed.
    var refresh by remember { mutableIntStateOf(0) }
    val firstFocus = remember { FocusRequester() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Re-check the permission when returning from the system settings
    DisposableEffect(lifecycleOwner) {
        // The user may grant access in system settings and come back, so the flag is read again on
        // each ON_RESUME. Without this, the grant row would stay on screen.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    hasAccess = StorageAccess.hasStorageAccess(context)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the effect leaves or the lifecycle owner changes, so it does
        // not stay registered.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    BackHandler {
        // On the roots list, back closes the browser. Otherwise it goes up one level; the top of a
        // volume or a null parent returns to the roots list.
        if (current != null) current = current?.takeIf { c -> roots.none { File(it.path) == c } }?.parentFile else onDismiss()
    }

    // A stable snapshot of the delegated state. It keys the effects below and lets the folder
    // branch treat the location as non-null, which a delegated var cannot be smart-cast to.
    val location = current
    // Runs again whenever the location, the access flag or the refresh count changes, so focus
    // returns to the first row after each navigation.
    LaunchedEffect(location, hasAccess, refresh) {
        // The short wait gives the new rows time to compose. runCatching swallows any exception
        // from requestFocus, such as when no node carries firstFocus yet.
        delay(120)
        runCatching { firstFocus.requestFocus() }
    }

    val listing by produceState(
        initialValue = Listing.EMPTY,
        location, refresh, mode, fileExtensions,
    ) {
        // Clears the old entries first, so the previous folder's rows are not shown while the new
        // listing loads.
        value = Listing.EMPTY
        // The listing is built on the IO dispatcher to keep disk access off the main thread.
        value = withContext(Dispatchers.IO) { listingFor(mode, location, fileExtensions) }
    }

    Column(Modifier.fillMaxWidth()) {
        Text(title, style = stageText(34, 800), color = StageColors.Text, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            current?.absolutePath ?: stringResource(R.string.setup_pick_location),
            style = stageText(16, 500),
            color = StageColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.mpx, bottom = 18.mpx),
        )
        val folders = listing.folders
        val files = listing.files
        // "Use this folder" appears only in folder mode, and only once the user is inside a
        // folder. It never appears on the roots list.
        if (mode == BrowseMode.FOLDER && current != null) {
            StageButton(
                label = stringResource(R.string.setup_use_folder),
                icon = OwnTVIcon.CHECK,
                primary = true,
                height = 56.mpx,
                fontSize = 19,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.mpx),
                onClick = { current?.let(onPick) },
            )
        }
        LazyColumn(
            modifier = Modifier.heightIn(max = 520.mpx).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.mpx),
        ) {
            if (location == null) {
                // Without storage access, the grant row is placed first and takes the initial
                // focus.
                if (!hasAccess) {
                    item {
                        BrowserRow(
                            OwnTVIcon.SETTINGS,
                            stringResource(R.string.setup_grant_storage_access),
                            Modifier.focusRequester(firstFocus),
                        ) {
                            StorageAccess.openStoragePermissionSettings(context)
                        }
                    }
                }
                items(roots.size) { i ->
                    val root = roots[i]
                    BrowserRow(
                        OwnTVIcon.VOD,
                        root.displayLabel(),
                        if (root === roots.first() && (hasAccess || current != null)) Modifier.focusRequester(firstFocus) else Modifier,
                    ) {
                        // Wrapping root.path in a new File makes the path-equality checks in the
                        // back logic recognise the top of this volume.
                        current = File(root.path)
                    }
                }
            } else {
                item {
                    BrowserRow(OwnTVIcon.BACK, stringResource(R.string.setup_from_current_folder), Modifier.focusRequester(firstFocus)) {
                        // Does the same as back, for example going from /storage/emulated/0/Movies
                        // to /storage/emulated/0. From a volume root, takeIf yields null and the
                        // roots list returns.
                        current = location.takeIf { l -> roots.none { File(it.path) == l } }?.parentFile
                    }
                }
                items(folders.size) { i ->
                    val folder = folders[i]
                    // Folders are listed before files. Choosing a folder navigates into it.
                    BrowserRow(OwnTVIcon.VOD, folder.name) { current = folder }
                }
                items(files.size) { i ->
                    val file = files[i]
                    // Choosing a file picks it straight away and does not navigate.
                    BrowserRow(OwnTVIcon.VOD, file.name) { onPick(file) }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 22.mpx),
            horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // New folder is offered only inside a folder, since a folder is needed as the parent.
            if (current != null) {
                StageButton(
                    label = stringResource(R.string.setup_new_folder),
                    icon = OwnTVIcon.ADD,
                    height = 56.mpx,
                    fontSize = 19,
                    onClick = {
                        onNewFolder {
                            // Reads current when Create is pressed, not when the button was
                            // clicked. The name is sanitized, and any exception from mkdirs is
                            // discarded.
                            current?.let { dir ->
                                runCatching { File(dir, StorageAccess.sanitize(it)).mkdirs() }
                            }
                            // Bumps refresh whether or not creation succeeded, so the listing is
                            // always reloaded.
                            refresh += 1
                        }
                    },
                )
            }
            StageButton(label = stringResource(R.string.common_cancel), height = 56.mpx, fontSize = 19, onClick = onDismiss)
        }
    }
}

@Composable
private fun NewFolderDialog(
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts empty each time the dialog is composed, because the caller removes the dialog on both
    // Create and dismiss.
    var name by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { focus.requestFocus() }
    }
    StagePopup(onDismiss = onDismiss, title = null, body = null, width = 756.mpx) {
        Text(stringResource(R.string.setup_new_folder), style = stageText(38, 800), color = StageColors.Text, modifier = Modifier.padding(bottom = 22.mpx))
        StageFieldRow(
            icon = OwnTVIcon.PENCIL,
            label = stringResource(R.string.setup_folder_name),
            value = name,
            placeholder = stringResource(R.string.setup_folder_example),
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 24.mpx),
            horizontalArrangement = Arrangement.spacedBy(14.mpx, Alignment.End),
        ) {
            StageButton(label = stringResource(R.string.common_cancel), height = 56.mpx, fontSize = 19, onClick = onDismiss)
            StageButton(
                label = stringResource(R.string.common_create),
                primary = true,
                height = 56.mpx,
                fontSize = 19,
                onClick = { if (name.isNotBlank()) onCreate(name) },
            )
        }
    }
}

/**
 * A removable volume shows its own name when it has one, and the generic removable label
 * otherwise.
 */
@Composable
private fun StorageAccess.StorageRoot.displayLabel(): String = when (kind) {
    StorageAccess.RootKind.INTERNAL -> stringResource(R.string.content_storage_internal)
    StorageAccess.RootKind.REMOVABLE -> volumeName ?: stringResource(R.string.content_storage_removable)
    StorageAccess.RootKind.APP -> stringResource(R.string.content_storage_app)
}

/**
 * Gives every browser row the same popup-option look, with an icon on the leading side.
 */
@Composable
private fun BrowserRow(
    icon: OwnTVIcon,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    StagePopupOption(
        title = label,
        leading = { StagePopupIcon(icon) },
        modifier = modifier,
        onClick = onClick,
    )
}
