/*
 * Tests recording helpers that need no app context. It covers HLS media playlist parsing and
 * AES-128 segment decryption, then RecordingSchedule's wake time and missed window, and the title
 * normalisation that rules use.
 */
package tv.own.owntv.core.recording

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.core.database.entity.RecordingEntity

class RecordingRulesTest {
    @Test
    fun anAes128SegmentIsDecryptedWithTheIvOfItsSequence() {
        // Media sequence 7 numbers the first segment 7, so the second is 8. Segment and key URIs
        // resolve against the playlist URL's directory.
        val text = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:6.0,\nseg7.ts\n#EXTINF:6.0,\nseg8.ts\n"
        val playlist = HlsMediaPlaylist.parse(text, "http://host/live/ch.m3u8")
        val second = playlist.segments[1]
        assertEquals("http://host/live/seg8.ts" to 8L, second.url to second.sequence)
        assertEquals("http://host/live/key.bin", second.key!!.uri)
        val key = ByteArray(16) { it.toByte() }
        val plain = "payload of segment 8".toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Without an IV attribute on the key, the IV is the segment's sequence number as a 16-byte
        // big-endian value: 15 zero bytes, then 8. ivFor must build the same IV for decrypt to
        // recover the text.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(15) + 8.toByte()))
        assertArrayEquals(plain, HlsAes.decrypt(cipher.doFinal(plain), key, HlsAes.ivFor(second)))
    }

    @Test
    fun wakeTimeMissedWindowAndTitleKeys() {
        val rec = RecordingEntity(
            profileId = 1, sourceId = 1, channelId = 1, channelName = "A", streamUrl = "u", title = "t",
            programmeStartMs = 1000, programmeStopMs = 2000, startMs = 1000, stopMs = 2000,
        )
        // Before the window the wake time is startMs (1000), inside the window it is now (1500),
        // and from stopMs on there is no wake time.
        assertEquals(1000L, RecordingSchedule.wakeAtFor(rec, 500))
        assertEquals(1500L, RecordingSchedule.wakeAtFor(rec, 1500))
        // A recording counts as missed only once now reaches stopMs: 1999 is not missed and 2000
        // is.
        assertFalse(RecordingSchedule.hasBeenMissed(rec, 1999))
        assertTrue(RecordingSchedule.hasBeenMissed(rec, 2000))
        assertEquals(null, RecordingSchedule.wakeAtFor(rec, 2000))
        // Case, doubled spaces, hyphens and the exclamation mark are all ignored, so the two
        // titles normalise to the same key.
        assertEquals(RecordingManager.normalizeTitle("The  Quiz-Show!"), RecordingManager.normalizeTitle("the quiz show"))
    }
}
