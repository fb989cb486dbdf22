/*
 * Runs ingestBackgroundImage on the IO dispatcher and, only when it yields a path, passes that
 * path to setNewBackgroundPicture.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.components.ingestBackgroundImage

internal suspend fun applyGlassBackground(
    settingsVm: SettingsViewModel,
    file: File,
    destDir: File,
) {
    // Ingest happens on IO; a failed ingest leaves the background unchanged.
    val path = withContext(Dispatchers.IO) {
        // getOrNull turns any thrown exception into null, so nothing propagates from the ingest.
        runCatching { ingestBackgroundImage(file, destDir) }.getOrNull()
    }
    if (path != null) settingsVm.setNewBackgroundPicture(path)
}
