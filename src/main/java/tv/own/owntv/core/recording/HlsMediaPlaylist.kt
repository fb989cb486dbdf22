/*
 * Reads an HLS media playlist line by line. Tags set running state: the starting sequence number,
 * the current key and the next segment's duration. Each plain line then becomes a segment that
 * takes that state, with its URL resolved against the playlist's. The recorder compares these
 * sequence numbers across reloads to skip segments it has already saved.
 */
package tv.own.owntv.core.recording

import java.net.URI

/** An HLS media playlist: its segments in order, each with its sequence number and key. */
data class HlsMediaPlaylist(
    val segments: List<Segment>,
    val targetDurationSecs: Int,
    val ended: Boolean,
) {
    /** `#EXT-X-KEY`: METHOD (NONE or AES-128), the key's URI and an optional IV. */
    data class Key(val method: String, val uri: String?, val iv: String?)

    /**
     * sequence is the media sequence plus the segment's index in the list. key is the last
     * non-NONE #EXT-X-KEY seen before the segment.
     */
    data class Segment(val url: String, val sequence: Long, val durationSecs: Double, val key: Key?)

    companion object {
        /** Parses [text]; relative URLs are resolved against [baseUrl]. */
        fun parse(text: String, baseUrl: String): HlsMediaPlaylist {
            val base = URI(baseUrl)
            var sequence = 0L
            // Kept when the playlist has no #EXT-X-TARGETDURATION or its value is not a whole
            // number.
            var target = 6
            var ended = false
            var key: Key? = null
            var duration = 0.0
            val segments = ArrayList<Segment>()
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                when {
                    // With MEDIA-SEQUENCE:100, three segments get sequence numbers 100, 101 and
                    // 102.
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                    line.startsWith("#EXT-X-TARGETDURATION:") -> target = line.substringAfter(':').trim().toIntOrNull() ?: target
                    line.startsWith("#EXT-X-ENDLIST") -> ended = true
                    line.startsWith("#EXT-X-KEY:") -> {
                        val attrs = attributes(line.substringAfter(':'))
                        val method = attrs["METHOD"] ?: "NONE"
                        key = if (method == "NONE") null else Key(method, attrs["URI"]?.let { base.resolve(it).toString() }, attrs["IV"])
                    }
                    // Only the text before the comma is read, so #EXTINF:6.006,News gives 6.006.
                    line.startsWith("#EXTINF:") -> duration = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                    line.isEmpty() || line.startsWith("#") -> Unit
                    else -> {
                        segments += Segment(base.resolve(line).toString(), sequence + segments.size, duration, key)
                        // Reset after each segment, so a URI with no #EXTINF before it gets 0.
                        duration = 0.0
                    }
                }
            }
            return HlsMediaPlaylist(segments, target, ended)
        }

        /**
         * Quoted values keep their commas and lose their quotes. URI="k?a=1,b",IV=0x1 yields URI
         * k?a=1,b and IV 0x1.
         */
        private fun attributes(list: String): Map<String, String> =
            Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""").findAll(list)
                .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
    }
}
