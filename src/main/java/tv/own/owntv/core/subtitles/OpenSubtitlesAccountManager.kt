package tv.own.owntv.core.subtitles

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The subtitle service account: the signed-in user and the session token, kept in the app's
 * preferences. A session the service no longer accepts is marked expired, so the next search
 * asks to sign in again.
 */
class OpenSubtitlesAccountManager(context: Context, private val repository: SubtitleRepository) {
    data class Account(val username: String? = null, val token: String? = null, val sessionExpired: Boolean = false) {
        val signedIn: Boolean get() = token != null
    }

    private val prefs = context.getSharedPreferences("opensubtitles_account", Context.MODE_PRIVATE)
    private val _account = MutableStateFlow(
        Account(prefs.getString(USER, null), prefs.getString(TOKEN, null), prefs.getBoolean(EXPIRED, false)),
    )
    val account: StateFlow<Account> = _account.asStateFlow()

    /** Throws [SubtitleServiceException] when the service refuses the credentials. */
    suspend fun signIn(username: String, password: String) {
        val token = repository.login(username.trim(), password)
        store(Account(username.trim(), token))
    }

    fun signOut() = store(Account())

    /** The service answered that the token is no longer valid. */
    fun markExpired() = store(Account(_account.value.username, null, sessionExpired = true))

    private fun store(account: Account) {
        prefs.edit().putString(USER, account.username).putString(TOKEN, account.token)
            .putBoolean(EXPIRED, account.sessionExpired).apply()
        _account.value = account
    }

    private companion object {
        const val USER = "username"
        const val TOKEN = "token"
        const val EXPIRED = "session_expired"
    }
}
