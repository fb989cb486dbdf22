/*
 * An IOException that carries a DownloadReason and an optional HTTP status, both written into its
 * message.
 */
package tv.own.owntv.core.download

import java.io.IOException

import tv.own.owntv.core.model.DownloadReason

class DownloadFailure(
    val reason: DownloadReason,
    val httpCode: Int? = null,
) : IOException("download failed: $reason" + if (httpCode != null) " (HTTP $httpCode)" else "")
