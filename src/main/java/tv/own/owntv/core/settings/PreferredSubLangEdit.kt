package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the preferred-subtitle-language edit to **this** profile's `pref_sub_lang_` key. */
internal fun MutablePreferences.setPreferredSubLangEdit(lang: String) {
    // Same per-profile key lookup as the audio language, with the subtitle prefix.
    this[activeProfileLangKey(this, "pref_sub_lang_")] = lang
}
