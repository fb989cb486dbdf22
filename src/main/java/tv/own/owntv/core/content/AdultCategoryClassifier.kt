package tv.own.owntv.core.content

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.CategoryEntity

/** Tells adult categories by name, for Kids profiles, and resolves which category ids a profile hides. */
object AdultCategoryClassifier {
    private val ADULT = Regex(
        """\b(xxx+|adults?|adult[oe]s?|porn\w*|erotic\w*|erotik\w*|sexy?|nsfw|hentai|playboy|erwachsene)\b|(^|[^\d])18\s*\+|\+\s*18($|\D)""",
        RegexOption.IGNORE_CASE,
    )

    fun isAdult(name: String?): Boolean = name != null && ADULT.containsMatchIn(name)

    /** The ids of [all] that are hidden: those the user hid, and on a Kids profile the adult ones too. */
    fun hiddenCategoryIds(
        all: List<CategoryEntity>,
        manuallyHidden: Set<String>,
        isKidsProfile: Boolean,
    ): Set<Long> =
        all.filter { CustomizeKeys.category(it) in manuallyHidden || (isKidsProfile && isAdult(it.name)) }
            .mapTo(HashSet()) { it.id }
}
