/*
 * Ingests a picture file into destDir on the IO dispatcher, then makes the result the new
 * background setting.
 */
package tv.own.owntv.features.shell.components

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.components.ingestBackgroundImage

// The source file is removed afterwards, whether or not ingestion succeeded.
suspend fun importBackgroundPicture(settingsVm: SettingsViewModel, file: File, destDir: File) {
    val path = withContext(Dispatchers.IO) {
        runCatching { ingestBackgroundImage(file, destDir) }
            .getOrNull().also {
                // runCatching keeps a failed delete from throwing out of the IO block.
                runCatching { file.delete() }
            }
    }
    // A null path, such as after ingestion threw, leaves the background setting untouched.
    path?.let(settingsVm::setNewBackgroundPicture)
}
