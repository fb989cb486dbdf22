package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the preferred-audio-language edit to **this** profile's `pref_audio_lang_` key. */
internal fun MutablePreferences.setPreferredAudioLangEdit(lang: String) {
    // The key depends on the active profile read from these same preferences.
    this[activeProfileLangKey(this, "pref_audio_lang_")] = lang
}
