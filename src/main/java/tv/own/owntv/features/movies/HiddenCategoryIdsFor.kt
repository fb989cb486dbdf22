/*
 * Computes which category ids a section hides by passing AdultCategoryClassifier the categories,
 * the user-hidden ids and a kids flag.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity

/**
 * A null profile counts as not kids, because only an explicit isKids true sets the flag.
 */
internal fun hiddenCategoryIdsFor(
    cats: List<CategoryEntity>,
    cust: SectionCustomizations,
    profile: ProfileEntity?,
): Set<Long> = AdultCategoryClassifier.hiddenCategoryIds(
    cats,
    cust.hiddenCategories,
    profile?.isKids == true,
)
