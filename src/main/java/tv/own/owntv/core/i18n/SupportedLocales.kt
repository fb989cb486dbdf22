/*
 * Holds a fixed registry of the locales the app knows about, each with its tags, resource
 * qualifier, translation-platform code, display names, script, text direction, tier, packaging
 * flag, picker visibility and coverage percent. The list and picker rows are derived from it with
 * different filters: the picker keeps packaged, visible entries at or above the readiness
 * threshold, with en-US exempt, while the coverage badge only applies to visible tier-1 entries
 * below 100. canonicalTag turns raw input into the registry's exact languageTag spelling.
 * scriptForTag and isRtl need that spelling because they compare tags case-sensitively. Every
 * lookup scans all in list order and takes the first match, and nothing here changes state after
 * initialisation.
 */
package tv.own.owntv.core.i18n

/**
 * Project-owned locale coverage registry.
 */
object SupportedLocales {
    /**
     * canonicalTag returns this constant for blank or whitespace-only input, which keeps "no
     * explicit choice" distinct from the null it returns for a tag the registry does not know.
     */
    const val SYSTEM_DEFAULT_TAG = ""

    /** Issue template prefilled with a language request for the maintainer. */
    const val LANGUAGE_REQUEST_URL =
        "https://tracker.example/projects/app/issues/new?template=feature_request.yml&title=%5BLanguage%5D%20Add%20"

    /** Volunteer translations on Weblate (hosted). */
    const val CONTRIBUTION_PROJECT_URL = "https://hosted.weblate.org/projects/owntv/"

    /**
     * List order is the order pickerRows presents, so en-US comes first and Basque last among
     * picker rows, and it decides which entry wins if two ever share a languageTag, because every
     * lookup uses firstOrNull. The compact rows pass arguments positionally in the same order as
     * the named rows (id, languageTag, resourceQualifier, weblateCode, englishName, endonym,
     * script, rtl, tier, packaged, pickerVisible, coverage), so reordering the constructor
     * parameters would silently shift their values. resourceQualifier does not always match
     * languageTag: pt-BR uses "pt", es-ES uses "es", he uses "iw" and id uses "in". Lookups here
     * read languageTag only.
     */
    val all: List<SupportedLocale> = listOf(
        SupportedLocale(
            id = "en-US",
            languageTag = "en-US",
            resourceQualifier = "en",
            weblateCode = "en",
            englishName = "English",
            endonym = "English",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "en-GB",
            languageTag = "en-GB",
            resourceQualifier = "en-rGB",
            weblateCode = "en_GB",
            englishName = "English (United Kingdom)",
            endonym = "English (United Kingdom)",
            script = "Latn",
            rtl = false,
            tier = 0,
            packaged = true,
            pickerVisible = false,
            coverage = 6,
        ),
        SupportedLocale(
            id = "ar",
            languageTag = "ar",
            resourceQualifier = "ar",
            weblateCode = "ar",
            englishName = "Arabic",
            endonym = "العربية",
            script = "Arab",
            rtl = true,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "pt-BR",
            languageTag = "pt-BR",
            resourceQualifier = "pt",
            weblateCode = "pt_BR",
            englishName = "Portuguese (Brazil)",
            endonym = "Português (Brasil)",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "pt-PT",
            languageTag = "pt-PT",
            resourceQualifier = "pt-rPT",
            weblateCode = "pt_PT",
            englishName = "Portuguese (Portugal)",
            endonym = "Português (Portugal)",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "zh-CN",
            languageTag = "zh-CN",
            resourceQualifier = "zh-rCN",
            weblateCode = "zh_Hans",
            englishName = "Chinese (Simplified)",
            endonym = "简体中文",
            script = "Hans",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "zh-TW",
            languageTag = "zh-TW",
            resourceQualifier = "zh-rTW",
            weblateCode = "zh_Hant",
            englishName = "Chinese (Traditional)",
            endonym = "繁體中文",
            script = "Hant",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "cs",
            languageTag = "cs",
            resourceQualifier = "cs",
            weblateCode = "cs",
            englishName = "Czech",
            endonym = "Čeština",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "da",
            languageTag = "da",
            resourceQualifier = "da",
            weblateCode = "da",
            englishName = "Danish",
            endonym = "Dansk",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "nl",
            languageTag = "nl",
            resourceQualifier = "nl",
            weblateCode = "nl",
            englishName = "Dutch",
            endonym = "Nederlands",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "fr",
            languageTag = "fr",
            resourceQualifier = "fr",
            weblateCode = "fr",
            englishName = "French",
            endonym = "Français",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "de",
            languageTag = "de",
            resourceQualifier = "de",
            weblateCode = "de",
            englishName = "German",
            endonym = "Deutsch",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "it",
            languageTag = "it",
            resourceQualifier = "it",
            weblateCode = "it",
            englishName = "Italian",
            endonym = "Italiano",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "ja",
            languageTag = "ja",
            resourceQualifier = "ja",
            weblateCode = "ja",
            englishName = "Japanese",
            endonym = "日本語",
            script = "Jpan",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "ko",
            languageTag = "ko",
            resourceQualifier = "ko",
            weblateCode = "ko",
            englishName = "Korean",
            endonym = "한국어",
            script = "Hang",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "nb",
            languageTag = "nb",
            resourceQualifier = "nb",
            weblateCode = "nb_NO",
            englishName = "Norwegian Bokmål",
            endonym = "Norsk Bokmål",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "pl",
            languageTag = "pl",
            resourceQualifier = "pl",
            weblateCode = "pl",
            englishName = "Polish",
            endonym = "Polski",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "ru",
            languageTag = "ru",
            resourceQualifier = "ru",
            weblateCode = "ru",
            englishName = "Russian",
            endonym = "Русский",
            script = "Cyrl",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "es-US",
            languageTag = "es-US",
            resourceQualifier = "es-rUS",
            weblateCode = "es_419",
            englishName = "Spanish (Latin America)",
            endonym = "Español (Latinoamérica)",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "es-ES",
            languageTag = "es-ES",
            resourceQualifier = "es",
            weblateCode = "es",
            englishName = "Spanish (Spain)",
            endonym = "Español (España)",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "sv",
            languageTag = "sv",
            resourceQualifier = "sv",
            weblateCode = "sv",
            englishName = "Swedish",
            endonym = "Svenska",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "tr",
            languageTag = "tr",
            resourceQualifier = "tr",
            weblateCode = "tr",
            englishName = "Turkish",
            endonym = "Türkçe",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "ml",
            languageTag = "ml",
            resourceQualifier = "ml",
            weblateCode = "ml",
            englishName = "Malayalam",
            endonym = "മലയാളം",
            script = "Mlym",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "hi",
            languageTag = "hi",
            resourceQualifier = "hi",
            weblateCode = "hi",
            englishName = "Hindi",
            endonym = "हिन्दी",
            script = "Deva",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "bn",
            languageTag = "bn",
            resourceQualifier = "bn",
            weblateCode = "bn",
            englishName = "Bangla",
            endonym = "বাংলা",
            script = "Beng",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale("bg", "bg", "bg", "bg", "Bulgarian", "Български", "Cyrl", false, 2, false, false, 0),
        SupportedLocale("hr", "hr", "hr", "hr", "Croatian", "Hrvatski", "Latn", false, 2, false, false, 0),
        SupportedLocale("et", "et", "et", "et", "Estonian", "Eesti", "Latn", false, 2, false, false, 0),
        SupportedLocale("fa", "fa", "fa", "fa", "Persian", "فارسی", "Arab", true, 2, false, false, 0),
        SupportedLocale("fi", "fi", "fi", "fi", "Finnish", "Suomi", "Latn", false, 2, false, false, 0),
        SupportedLocale("el", "el", "el", "el", "Greek", "Ελληνικά", "Grek", false, 2, false, false, 0),
        SupportedLocale(
            id = "he",
            languageTag = "he",
            resourceQualifier = "iw",
            weblateCode = "he",
            englishName = "Hebrew",
            endonym = "עברית",
            script = "Hebr",
            rtl = true,
            tier = 2,
            packaged = false,
            pickerVisible = false,
            coverage = 0,
        ),
        SupportedLocale(
            id = "hu",
            languageTag = "hu",
            resourceQualifier = "hu",
            weblateCode = "hu",
            englishName = "Hungarian",
            endonym = "Magyar",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 100,
        ),
        SupportedLocale(
            id = "id",
            languageTag = "id",
            resourceQualifier = "in",
            weblateCode = "id",
            englishName = "Indonesian",
            endonym = "Bahasa Indonesia",
            script = "Latn",
            rtl = false,
            tier = 2,
            packaged = false,
            pickerVisible = false,
            coverage = 0,
        ),
        SupportedLocale("lv", "lv", "lv", "lv", "Latvian", "Latviešu", "Latn", false, 2, false, false, 0),
        SupportedLocale("lt", "lt", "lt", "lt", "Lithuanian", "Lietuvių", "Latn", false, 2, false, false, 0),
        SupportedLocale("ms", "ms", "ms", "ms", "Malay", "Bahasa Melayu", "Latn", false, 2, false, false, 0),
        SupportedLocale("ro", "ro", "ro", "ro", "Romanian", "Română", "Latn", false, 2, false, false, 0),
        SupportedLocale("sr", "sr", "sr", "sr", "Serbian (Cyrillic)", "Српски", "Cyrl", false, 2, false, false, 0),
        SupportedLocale("sk", "sk", "sk", "sk", "Slovak", "Slovenčina", "Latn", false, 2, false, false, 0),
        SupportedLocale("sl", "sl", "sl", "sl", "Slovenian", "Slovenščina", "Latn", false, 2, false, false, 0),
        SupportedLocale("th", "th", "th", "th", "Thai", "ไทย", "Thai", false, 2, false, false, 0),
        SupportedLocale("uk", "uk", "uk", "uk", "Ukrainian", "Українська", "Cyrl", false, 2, false, false, 0),
        SupportedLocale("vi", "vi", "vi", "vi", "Vietnamese", "Tiếng Việt", "Latn", false, 2, false, false, 0),
        SupportedLocale(
            id = "eu",
            languageTag = "eu",
            resourceQualifier = "eu",
            weblateCode = "eu",
            englishName = "Basque",
            endonym = "Euskara",
            script = "Latn",
            rtl = false,
            tier = 1,
            packaged = true,
            pickerVisible = true,
            coverage = 85,
        ),
    )

    /**
     * Shared by pickerRows and isTranslationReady, so changing it moves both at once. For example,
     * Basque at 85 passes and en-GB at 6 fails, though en-GB is also hidden by pickerVisible =
     * false. pickerRows is a getter, so it re-filters all on every access and follows this value
     * without any caching.
     */
    const val TRANSLATION_READINESS_THRESHOLD_PERCENT = 75

    /** Packaged, picker-visible locales at or above the readiness threshold; en-US is always eligible. */
    val pickerRows: List<SupportedLocale>
        get() = all.filter {
            (it.id == "en-US" || it.coverage >= TRANSLATION_READINESS_THRESHOLD_PERCENT) &&
                it.packaged &&
                it.pickerVisible
        }

    /**
     * Applies the same comparison as pickerRows but nothing else: there is no en-US exemption and
     * no packaged or pickerVisible check. A coverage of 74 gives false and 75 gives true.
     */
    fun isTranslationReady(coverage: Int): Boolean =
        coverage >= TRANSLATION_READINESS_THRESHOLD_PERCENT

    /** Badge percent for picker-visible tier-1 locales (other than en-US) below full coverage. */
    fun coverageBadgePercent(locale: SupportedLocale): Int? {
        // The three exits are checked before coverage is read. en-GB (tier 0), any tier-2 entry
        // and en-US all get null here, whatever their coverage.
        if (locale.tier != 1 || locale.id == "en-US" || !locale.pickerVisible) return null
        // Coverage is passed through unscaled, as the whole-number percent stored on the entry.
        val percent = locale.coverage
        // Complete translations get no badge, so of the current picker-visible tier-1 entries only
        // Basque yields a value (85). Any value below 100, including 0, is returned as is.
        if (percent >= 100) return null
        return percent
    }

    /**
     * Resolves raw input in three ways. Null gives null, blank gives SYSTEM_DEFAULT_TAG, and
     * otherwise the trimmed text is matched case-insensitively against languageTag, returning the
     * registry's own spelling or null. For example, " EN-us " becomes "en-US". "en" gives null
     * because no entry has that languageTag, and "iw" gives null even though Hebrew uses it as
     * resourceQualifier, since id, resourceQualifier and weblateCode are never compared.
     */
    fun canonicalTag(raw: String?): String? {
        if (raw == null) return null
        // Trimming comes before the emptiness check so that whitespace-only input counts as blank
        // rather than as an unknown tag.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return SYSTEM_DEFAULT_TAG
        // Returning the entry's languageTag rather than the input is what normalises the casing
        // that scriptForTag and isRtl depend on.
        return all.firstOrNull { it.languageTag.equals(trimmed, ignoreCase = true) }?.languageTag
    }

    /**
     * The match is exact and case-sensitive, unlike canonicalTag, so "zh-TW" gives "Hant" but
     * "zh-tw" gives null. Pass a tag through canonicalTag first when it may not be in registry
     * spelling. An unknown tag gives null.
     */
    fun scriptForTag(tag: String): String? =
        all.firstOrNull { it.languageTag == tag }?.script

    /**
     * Comparing the nullable result with true turns an unknown tag into false, so callers always
     * get a plain Boolean. With the current list, "ar", "fa" and "he" give true. The match is
     * case-sensitive like scriptForTag, so "AR" gives false.
     */
    fun isRtl(tag: String): Boolean =
        all.firstOrNull { it.languageTag == tag }?.rtl == true
}
