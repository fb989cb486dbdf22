/*
 * Works out the category ids to hide by handing the categories, the customizations' hidden
 * categories and a kids flag to AdultCategoryClassifier.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity

/**
 * A null profile gives false for the kids flag, because profile?.isKids == true is false for null,
 * so it is handled like a non-kids profile.
 */
fun hiddenCategoryIds(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    profile: ProfileEntity?,
): Set<Long> =
    AdultCategoryClassifier.hiddenCategoryIds(
        cats,
        cust.hiddenCategories,
        profile?.isKids == true,
    )
