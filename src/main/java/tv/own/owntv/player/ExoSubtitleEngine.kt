package tv.own.owntv.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import java.io.File

/** Side-loads a subtitle file into the ExoPlayer session, moved by its timing offset. */
class ExoSubtitleEngine(val context: Context) {
    /** The subtitle track [label] for [file] moved by [offsetMs], or null when the shifted copy can't be made. */
    suspend fun configurationFor(file: File, offsetMs: Int, label: String? = null): MediaItem.SubtitleConfiguration? {
        val shown = if (offsetMs == 0) file else shiftedSubtitleFile(file.path, offsetMs) ?: return null
        return MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(shown))
            .setMimeType(if (file.extension.equals("vtt", ignoreCase = true)) MimeTypes.TEXT_VTT else MimeTypes.APPLICATION_SUBRIP)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .setLabel(label)
            .build()
    }
}
