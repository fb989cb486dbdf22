package tv.own.owntv.features.series

import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity

/**
 * Resolves the hidden-category id set from the categories, the section's hidden
 * categories and whether the active profile is a kids profile.
 */
internal class HiddenCategoryIdsResolver {
    /**
     * A null profile is treated the same as a profile whose isKids is false.
     */
    suspend operator fun invoke(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        profile: ProfileEntity?,
    ): Set<Long> =
        AdultCategoryClassifier.hiddenCategoryIds(
            cats,
            cust.hiddenCategories,
            profile?.isKids == true,
        )
}
