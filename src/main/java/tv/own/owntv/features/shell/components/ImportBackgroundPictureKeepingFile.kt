/*
 * Ingests a picture into destDir off the main thread and stores the result as the new background.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.components.ingestBackgroundImage

// Unlike importBackgroundPicture, the source file is left in place.
suspend fun importBackgroundPictureKeepingFile(settingsVm: SettingsViewModel, file: File, destDir: File) {
    val path = withContext(Dispatchers.IO) {
        // Any exception from ingestion becomes null here instead of reaching the caller.
        runCatching { ingestBackgroundImage(file, destDir) }.getOrNull()
    }
    // On null the setting is left as it was.
    path?.let(settingsVm::setNewBackgroundPicture)
}
