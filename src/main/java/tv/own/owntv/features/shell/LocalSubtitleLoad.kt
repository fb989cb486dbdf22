package tv.own.owntv.features.shell

import java.io.File
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.ui.components.InAppToastState

/**
 * Carica un sottotitolo locale nel player.
 *
 * In caso di errore mostra il messaggio dell'eccezione, oppure il testo
 * generico quando l'eccezione non ne ha uno.
 */
internal suspend fun localSubtitleLoad(
    subtitleController: SubtitleController,
    file: File,
    localSubToast: InAppToastState,
    subtitleLoadFailed: String,
) {
    val controller = subtitleController
    // Every Throwable from applyLocal ends here as a toast and is not rethrown to the caller.
    try {
        controller.applyLocal(file)
    } catch (e: Throwable) {
        localSubToast.show(e.message ?: subtitleLoadFailed)
    }
}
