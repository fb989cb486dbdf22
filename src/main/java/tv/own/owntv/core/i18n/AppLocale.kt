package tv.own.owntv.core.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Builds contexts whose resources speak the app's chosen language. */
object AppLocale {
    /**
     * A context for [tag]; the system default tag (or an unknown one) returns [base] unchanged,
     * so its resources follow the device language.
     */
    fun wrap(base: Context, tag: String): Context {
        val canonical = SupportedLocales.canonicalTag(tag)
        if (canonical.isNullOrEmpty()) return base
        val config = Configuration(base.resources.configuration)
        val locale = Locale.forLanguageTag(canonical)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
