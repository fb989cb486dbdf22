package tv.own.owntv.features.settings

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.StateFlow
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.i18n.SupportedLocale
import tv.own.owntv.core.i18n.SupportedLocales

/** The app-language picker: the chosen tag, the languages offered, and the choice itself. */
class LanguageSettingsViewModel(private val localeStore: LocaleStore) : ViewModel() {
    /** "" while the app follows the device language. */
    val currentTag: StateFlow<String> = localeStore.currentTag

    val pickerRows: List<SupportedLocale> = SupportedLocales.pickerRows

    fun setLocale(tag: String) = localeStore.setTag(tag)
}
