package tv.own.owntv.core.util

import java.security.MessageDigest

/** PINs are stored only as this hash: SHA-256 of the digits, as lowercase hex. */
object Pin {
    fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** True when [pin] hashes to [storedHash]; a missing hash never matches. */
    fun verify(pin: String, storedHash: String?): Boolean =
        storedHash != null && MessageDigest.isEqual(
            hash(pin).toByteArray(Charsets.UTF_8),
            storedHash.toByteArray(Charsets.UTF_8),
        )
}
