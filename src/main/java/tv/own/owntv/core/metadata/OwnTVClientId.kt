/*
 * Supplies an anonymous client id that is generated once, persisted in a preferences DataStore and
 * reused. get() returns the in-memory copy when set; otherwise, under a mutex, it reads the store
 * and writes a new random hex id only when the stored value is null or blank.
 */
package tv.own.owntv.core.metadata

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.security.SecureRandom

class OwnTVClientId(private val context: Context) {

    private val key = stringPreferencesKey("client_id")
    private val mutex = Mutex()

    @Volatile
    private var cached: String? = null

    /** Stable anonymous client id, generated once and persisted; never logs the value. */
    suspend fun get(): String {
        cached?.let { return it }
        return mutex.withLock {
            // Checked again under the lock, since another caller may have filled it meanwhile.
            cached?.let { return it }
            val existing = context.ownTvClientIdStore.data.first()[key]
            val value = if (!existing.isNullOrBlank()) {
                existing
            } else {
                val generated = generate()
                context.ownTvClientIdStore.edit { prefs ->
                    if (prefs[key].isNullOrBlank()) {
                        prefs[key] = generated
                    }
                }
                context.ownTvClientIdStore.data.first()[key] ?: generated
            }
            cached = value
            value
        }
    }

    private fun generate(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Two hex digits per byte turn the 16 bytes into a 32-character id.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
