package tv.own.owntv.core.recording

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 segment decryption for HLS recording. An encrypted segment is AES/CBC with PKCS5 padding;
 * the IV comes either from the playlist's `IV=`, or — when absent — the media sequence number as a
 * 16-byte big-endian integer.
 */
object HlsAes {
    const val KEY_BYTES = 16
    private const val IV_BYTES = 16
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val ALGORITHM = "AES"

    /** The IV for [segment]: the stated 32-hex-digit `IV=`, otherwise derived from the sequence number. */
    fun ivFor(segment: HlsMediaPlaylist.Segment): ByteArray {
        val explicit = segment.key?.iv?.removePrefix("0x")?.removePrefix("0X")
        // An IV of any other length is ignored in favour of the sequence-derived IV. A non-hex
        // digit throws NumberFormatException.
        if (explicit != null && explicit.length == IV_BYTES * 2) {
            return ByteArray(IV_BYTES) { explicit.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }
        // Without a usable IV=, the sequence fills the low 8 bytes big-endian, so sequence 5 gives
        // fifteen zero bytes then 0x05.
        return ByteBuffer.allocate(IV_BYTES).putLong(0L).putLong(segment.sequence).array()
    }

    /** AES-128/CBC/PKCS5 decrypt [data] with [key] and [iv]. */
    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, ALGORITHM), IvParameterSpec(iv))
        return cipher.doFinal(data) // the cipher does its own PKCS5 unpadding
    }
}
