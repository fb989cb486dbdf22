package tv.own.owntv.core.parser

import java.io.InputStream

/** Reads up to 512 bytes of the response and checks them for the M3U header. */
internal class HlsProbeReader {
    suspend operator fun invoke(input: InputStream): HlsProbe {
        val head = ByteArray(512)
        var n = 0
        // read may return fewer bytes than asked, so loop until 512 bytes or end of stream.
        while (n < head.size) {
            val r = input.read(head, n, head.size - n)
            if (r <= 0) break
            n += r
        }
        // The header may appear anywhere in the bytes read.
        return if (String(head, 0, n, Charsets.UTF_8).contains("#EXTM3U")) {
            HlsProbe.Served
        } else {
            HlsProbe.NotServed(HlsNotServedReason.NotPlaylist)
        }
    }
}
