/*
 * Ingests an image on the IO dispatcher, then deletes the source either way and applies any
 * returned path as the background.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.components.ingestBackgroundImage

private suspend fun applyGlassBackgroundAndDelete(
    settingsVm: SettingsViewModel,
    file: File,
    destDir: File,
) {
    // Ingest on IO, then delete the source file regardless of the outcome.
    val path = withContext(Dispatchers.IO) {
        val ingested = runCatching { ingestBackgroundImage(file, destDir) }.getOrNull()
        // Delete runs after the ingest, which still needs the file; its result and any exception
        // are ignored.
        runCatching { file.delete() }
        ingested
    }
    if (path != null) settingsVm.setNewBackgroundPicture(path)
}
