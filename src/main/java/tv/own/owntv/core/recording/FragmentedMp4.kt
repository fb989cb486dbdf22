package tv.own.owntv.core.recording

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Joins the separate video and audio tracks of a DASH recording, each a fragmented MP4 (an init segment, then
 * fragments), in one file: the two init segments become one movie holding both tracks, the audio track numbered
 * after the video's, and each audio fragment is renumbered to match.
 */
internal object FragmentedMp4 {
    private class Box(val type: String, val start: Int, val end: Int, val body: Int)

    private fun boxes(b: ByteArray, from: Int, to: Int): List<Box> {
        val out = ArrayList<Box>()
        val buf = ByteBuffer.wrap(b)
        var p = from
        while (p + 8 <= to) {
            var size = buf.getInt(p).toLong() and 0xFFFFFFFFL
            var body = p + 8
            if (size == 1L) {
                size = buf.getLong(p + 8)
                body = p + 16
            } else if (size == 0L) {
                size = (to - p).toLong()
            }
            if (size < body - p || p + size > to) break
            out += Box(String(b, p + 4, 4, Charsets.ISO_8859_1), p, (p + size).toInt(), body)
            p += size.toInt()
        }
        return out
    }

    private fun ByteArray.children(box: Box) = boxes(this, box.body, box.end)

    private fun boxes(b: ByteArray, from: Int, to: Int, type: String) = boxes(b, from, to).filter { it.type == type }

    private fun ByteArray.child(box: Box, type: String) = children(box).first { it.type == type }

    private fun ByteArray.moov() = boxes(this, 0, size).first { it.type == "moov" }

    // A tkhd's track id follows its version/flags and two times of 4 bytes (version 0) or 8 (version 1).
    private fun ByteArray.trackIdAt(tkhd: Box) = tkhd.body + 4 + if (this[tkhd.body].toInt() == 1) 16 else 8

    /** The id of the first track of [init]. */
    fun trackIdOf(init: ByteArray): Int {
        val tkhd = init.child(init.child(init.moov(), "trak"), "tkhd")
        return ByteBuffer.wrap(init).getInt(init.trackIdAt(tkhd))
    }

    /** [box] of [b] copied, with the 4 bytes at [at] (an offset in [b]) set to [id]. */
    private fun renumbered(b: ByteArray, box: Box, at: Int, id: Int): ByteArray =
        b.copyOfRange(box.start, box.end).also { ByteBuffer.wrap(it).putInt(at - box.start, id) }

    private fun box(type: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray(Charsets.ISO_8859_1)).put(body).array()

    /** One init segment: [video]'s movie with [audio]'s track added to it as track [audioId]. */
    fun joinInit(video: ByteArray, audio: ByteArray, audioId: Int): ByteArray {
        val vMoov = video.moov()
        val aMoov = audio.moov()
        val aTrak = audio.child(aMoov, "trak")
        val trak = renumbered(audio, aTrak, audio.trackIdAt(audio.child(aTrak, "tkhd")), audioId)
        val trex = audio.children(aMoov).filter { it.type == "mvex" }.flatMap { boxes(audio, it.body, it.end, "trex") }
            .map { renumbered(audio, it, it.body + 4, audioId) }
        val moov = ByteArrayOutputStream()
        var added = false
        for (k in video.children(vMoov)) {
            when (k.type) {
                // The movie's next free track id is the last field of its header.
                "mvhd" -> moov.write(renumbered(video, k, k.end - 4, audioId + 1))
                "mvex" -> moov.write(box("mvex", video.copyOfRange(k.body, k.end) + trex.fold(ByteArray(0)) { a, t -> a + t }))
                else -> moov.write(video, k.start, k.end - k.start)
            }
            if (k.type == "trak" && !added) {
                moov.write(trak)
                added = true
            }
        }
        return video.copyOfRange(0, vMoov.start) + box("moov", moov.toByteArray()) + video.copyOfRange(vMoov.end, video.size)
    }

    /** [fragment] with the track id of each of its track fragments set to [id]. */
    fun retrack(fragment: ByteArray, id: Int): ByteArray {
        val out = fragment.copyOf()
        val buf = ByteBuffer.wrap(out)
        for (moof in boxes(out, 0, out.size, "moof")) {
            for (traf in boxes(out, moof.body, moof.end, "traf")) {
                for (tfhd in boxes(out, traf.body, traf.end, "tfhd")) buf.putInt(tfhd.body + 4, id)
            }
        }
        return out
    }
}
