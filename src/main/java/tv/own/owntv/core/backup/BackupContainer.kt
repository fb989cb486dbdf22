/*
 * Seals backup bytes behind a password and opens them again. [seal] writes the magic header, a
 * fresh random salt and nonce, then the AES-GCM ciphertext. [open] reads the salt and nonce back
 * from fixed offsets after the header and rebuilds the same cipher, and [probe] decides from the
 * header alone whether a file takes that path.
 */
package tv.own.owntv.core.backup

import java.io.File
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * A password-protected backup file: a magic header, the salt and nonce, then the backup JSON
 * encrypted with AES-GCM under a key derived from the password (PBKDF2).
 */
object BackupContainer {
    enum class Kind { PLAIN, ENCRYPTED_CONTAINER }

    /** Thrown when a sealed backup is opened without its password or with a wrong one. */
    class WrongPasswordException : Exception("backup_wrong_password")

    private val MAGIC = "OWNTVBK1".toByteArray()
    private const val SALT = 16
    private const val NONCE = 12
    private const val ITERATIONS = 100_000

    /**
     * Only the first MAGIC.size bytes are read: an empty file, a shorter one or any other header
     * counts as PLAIN.
     */
    fun probe(file: File): Kind {
        val head = ByteArray(MAGIC.size)
        val n = file.inputStream().use { it.read(head) }
        return if (n == MAGIC.size && head.contentEquals(MAGIC)) Kind.ENCRYPTED_CONTAINER else Kind.PLAIN
    }

    fun seal(plain: ByteArray, password: String): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT).also(random::nextBytes)
        val nonce = ByteArray(NONCE).also(random::nextBytes)
        val cipher = cipher(Cipher.ENCRYPT_MODE, password, salt, nonce)
        // Each call draws a new salt and nonce, so sealing the same bytes twice gives different
        // output; the result is MAGIC.size + 28 bytes longer than the ciphertext.
        return MAGIC + salt + nonce + cipher.doFinal(plain)
    }

    fun open(sealed: ByteArray, password: String?): ByteArray {
        // A missing or empty password fails before any key is derived, with the same exception as
        // a wrong one.
        if (password.isNullOrEmpty()) throw WrongPasswordException()
        val salt = sealed.copyOfRange(MAGIC.size, MAGIC.size + SALT)
        val nonce = sealed.copyOfRange(MAGIC.size + SALT, MAGIC.size + SALT + NONCE)
        return try {
            cipher(Cipher.DECRYPT_MODE, password, salt, nonce).doFinal(sealed, MAGIC.size + SALT + NONCE, sealed.size - MAGIC.size - SALT - NONCE)
        } catch (e: GeneralSecurityException) {
            // A wrong password yields a different key, so the GCM tag check fails here and
            // surfaces as WrongPasswordException.
            throw WrongPasswordException()
        }
    }

    /**
     * The salt and iteration count must match between seal and open: PBKDF2 over 100,000 rounds
     * turns them into a 256-bit AES key, used with a 128-bit tag.
     */
    private fun cipher(mode: Int, password: String, salt: ByteArray, nonce: ByteArray): Cipher {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    }
}
