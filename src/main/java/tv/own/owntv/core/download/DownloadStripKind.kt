/*
 * Four strip categories, and only FAILED makes DownloadStripState report an error.
 */
package tv.own.owntv.core.download

enum class DownloadStripKind { DOWNLOADING, QUEUED, PAUSED, FAILED }
