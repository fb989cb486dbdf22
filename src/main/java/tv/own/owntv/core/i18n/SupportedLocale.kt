/*
 * Holds one supported locale as an immutable record of codes, names, script, text direction and
 * flags.
 */
package tv.own.owntv.core.i18n

data class SupportedLocale(
    val id: String,
    val languageTag: String,
    val resourceQualifier: String,
    val weblateCode: String,
    val englishName: String,
    val endonym: String,
    val script: String,
    val rtl: Boolean,
    val tier: Int,
    val packaged: Boolean,
    val pickerVisible: Boolean,
    val coverage: Int,
)
