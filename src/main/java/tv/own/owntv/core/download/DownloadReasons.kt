package tv.own.owntv.core.download

import android.content.res.Resources
import kotlin.sequences.generateSequence
import kotlin.sequences.joinToString
import kotlin.sequences.mapNotNull
import tv.own.owntv.core.R
import tv.own.owntv.core.database.entity.DownloadEntity
import tv.own.owntv.core.model.DownloadReason

/**
 * Maps stream/network failures to a localized reason. Pure.
 */
object DownloadReasons {

    /** HTTP status → actionable reason (rendered by [displayTextOf] together with the code). */
    fun ofHttp(code: Int): DownloadReason = when (code) {
        // These codes are matched before the 500..599 range, so 509 yields ACCOUNT_BUSY, not
        // SERVER_ERROR.
        429, 458, 509 -> DownloadReason.ACCOUNT_BUSY
        401, 403 -> DownloadReason.REFUSED
        404, 410 -> DownloadReason.NOT_FOUND
        in 500..599 -> DownloadReason.SERVER_ERROR
        else -> DownloadReason.HTTP_ERROR
    }

    /** Transport / OS errors: messages anywhere in the cause chain that report a full disk
     *  or a size limit (EFBIG) are mapped to those reasons; everything else is a dropped
     *  connection. */
    fun ofError(e: Throwable): DownloadReason {
        // Messages of e and each nested cause are joined with spaces; null messages are skipped.
        val causeChain = generateSequence(e) { it.cause }
            .mapNotNull { it.message }
            .joinToString(" ")
        // Space is checked before size, so a chain mentioning both reports NO_SPACE.
        return when {
            // ErrnoException renders "ENOSPC (No space left on device)".
            causeChain.contains("ENOSPC") -> DownloadReason.NO_SPACE
            // Catches the plain message text when the errno name is absent.
            causeChain.contains("No space left") -> DownloadReason.NO_SPACE
            causeChain.contains("EFBIG") -> DownloadReason.FILE_TOO_LARGE
            causeChain.contains("File too large") -> DownloadReason.FILE_TOO_LARGE
            else -> DownloadReason.CONNECTION_LOST
        }
    }

    /**
     * Null when the row has no reason; a recorded HTTP code is added through the with-code string.
     */
    fun displayTextOf(d: DownloadEntity, res: Resources): String? {
        val reason = d.reason ?: return null
        // No else branch: a new DownloadReason will not compile until it gets a string here.
        val text = when (reason) {
            DownloadReason.ACCOUNT_BUSY -> res.getString(R.string.content_downloads_reason_account_busy)
            DownloadReason.REFUSED -> res.getString(R.string.content_downloads_reason_refused)
            DownloadReason.NOT_FOUND -> res.getString(R.string.content_downloads_reason_not_found)
            DownloadReason.SERVER_ERROR -> res.getString(R.string.content_downloads_reason_server_error)
            DownloadReason.HTTP_ERROR -> res.getString(R.string.content_downloads_reason_http)
            DownloadReason.CONNECTION_LOST -> res.getString(R.string.content_downloads_reason_connection_lost)
            DownloadReason.FOLDER_UNAVAILABLE -> res.getString(R.string.content_downloads_reason_folder)
            DownloadReason.NO_SPACE -> res.getString(R.string.content_downloads_reason_no_space)
            DownloadReason.FILE_TOO_LARGE -> res.getString(R.string.content_downloads_reason_too_large)
            DownloadReason.WAITING_FOR_WATCHING -> res.getString(R.string.content_downloads_reason_waiting_watching)
            DownloadReason.PAUSED_FOR_WATCHING -> res.getString(R.string.content_downloads_reason_paused_watching)
        }
        return when (val code = d.httpCode) {
            null -> text
            else -> res.getString(R.string.content_downloads_reason_with_code, text, code)
        }
    }
}
