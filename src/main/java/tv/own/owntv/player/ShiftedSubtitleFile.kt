package tv.own.owntv.player

import java.io.File

/**
 * Runs [SubtitleShift.shiftedCopy] against [ExoSubtitleEngine.context] for the
 * subtitle file at [source], shifted by [ms] milliseconds.
 */
internal suspend fun ExoSubtitleEngine.shiftedSubtitleFile(source: String, ms: Int): File? =
    SubtitleShift.shiftedCopy(context, File(source), ms)
