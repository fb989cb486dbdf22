/*
 * Merges the four rail detail inputs into one RailDetails, counting the running downloads and
 * computing their overall progress.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.database.entity.DownloadEntity

/** Joins the rails' detail lines; the download progress is over the running downloads of known size. */
internal class DetailsCombiner : suspend (String?, String?, RailEpisode?, List<DownloadEntity>) -> RailDetails {
    override suspend fun invoke(
        lastChannel: String?,
        resumeMovie: String?,
        episode: RailEpisode?,
        running: List<DownloadEntity>,
    ): RailDetails {
        // Downloads of unknown size are counted but left out of the ratio. For example, sizes 100
        // and 300 with 50 and 150 bytes downloaded, plus one unknown, give 200/400 = 0.5 and
        // downloading = 3. When none is sized, the progress is null.
        val sized = running.filter { it.totalBytes > 0L }
        val total = sized.sumOf { it.totalBytes }
        return RailDetails(
            lastChannel = lastChannel,
            resumeMovie = resumeMovie,
            episode = episode,
            downloading = running.size,
            downloadProgress = if (total > 0L) sized.sumOf { it.downloadedBytes }.toFloat() / total else null,
        )
    }
}
