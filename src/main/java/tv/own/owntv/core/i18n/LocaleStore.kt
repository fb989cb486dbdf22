package tv.own.owntv.core.i18n

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the app language the user chose (a [SupportedLocales] tag, "" = system default) and
 * applies it to the process default locale. Read synchronously, so it works before Koin starts
 * (e.g. in attachBaseContext).
 */
class LocaleStore private constructor(private val prefs: SharedPreferences) {
    private val systemDefault: Locale = Locale.getDefault()
    private val _currentTag = MutableStateFlow(
        SupportedLocales.canonicalTag(prefs.getString(KEY_TAG, null)) ?: SupportedLocales.SYSTEM_DEFAULT_TAG,
    )

    /** The chosen tag; [SupportedLocales.SYSTEM_DEFAULT_TAG] follows the device. */
    val currentTag: StateFlow<String> = _currentTag.asStateFlow()

    init {
        apply(_currentTag.value)
    }

    /** Stores [tag] (unknown tags fall back to the system default) and applies it. */
    fun setTag(tag: String) {
        val canonical = SupportedLocales.canonicalTag(tag) ?: SupportedLocales.SYSTEM_DEFAULT_TAG
        prefs.edit().putString(KEY_TAG, canonical).apply()
        _currentTag.value = canonical
        apply(canonical)
    }

    private fun apply(tag: String) {
        Locale.setDefault(if (tag.isEmpty()) systemDefault else Locale.forLanguageTag(tag))
    }

    companion object {
        private const val PREFS = "owntv_locale"
        private const val KEY_TAG = "app_locale_tag"

        @Volatile
        private var instance: LocaleStore? = null

        /** The process-wide store: the same instance for Koin and for early callers. */
        fun from(context: Context): LocaleStore =
            instance ?: synchronized(this) {
                instance ?: LocaleStore(
                    (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                ).also { instance = it }
            }
    }
}
