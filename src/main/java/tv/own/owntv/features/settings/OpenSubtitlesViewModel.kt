/*
 * View model for the subtitle account page, passing through the account manager's account state
 * and turning the stored API key and server URL into state flows. Both setters trim their input
 * and write through the settings repository in the model's scope. signIn records why the last
 * attempt failed, or clears that on success; signOut goes straight to the account manager.
 */
package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.OpenSubtitlesAccountManager

/** The subtitle service account screen: API key, server URL, sign-in and sign-out. */
class OpenSubtitlesViewModel(
    private val settings: SettingsRepository,
    private val accountManager: OpenSubtitlesAccountManager,
) : ViewModel() {
    val account: StateFlow<OpenSubtitlesAccountManager.Account> = accountManager.account
    /**
     * Started eagerly with "" as the value until the repository first emits, so a screen draft
     * keyed on it may first see "" and then the stored value.
     */
    val apiKey: StateFlow<String> = settings.openSubtitlesApiKey.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val serverUrl: StateFlow<String> = settings.openSubtitlesServerUrl.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    private val _signInError = MutableStateFlow<String?>(null)
    /** Why the last sign-in failed, or null. */
    val signInError: StateFlow<String?> = _signInError.asStateFlow()

    fun setApiKey(key: String) {
        viewModelScope.launch { settings.setOpenSubtitlesApiKey(key.trim()) }
    }

    fun setServerUrl(url: String) {
        viewModelScope.launch { settings.setOpenSubtitlesServerUrl(url.trim()) }
    }

    fun signIn(username: String, password: String) {
        viewModelScope.launch {
            // On success exceptionOrNull is null, which clears the error; on failure the message
            // is used, falling back to toString when the exception has no message.
            _signInError.value = runCatching { accountManager.signIn(username, password) }.exceptionOrNull()
                ?.let { it.message ?: it.toString() }
        }
    }

    /**
     * Not launched in a coroutine: the call runs directly on the caller's thread.
     */
    fun signOut() = accountManager.signOut()
}
