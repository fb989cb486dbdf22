package tv.own.owntv.core.customize

import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.database.entity.CategoryEntity

/**
 * The ordered left-rail view of these categories: in Kids Mode, adult provider
 * and custom categories are filtered out, then the shared customization overlay
 * is applied — renames, hide, move, and the user's own categories interleaved by
 * [applyCustomizationsWithCustoms].
 */
fun List<CategoryEntity>.railCategories(
    c: SectionCustomizations,
    kids: Boolean,
    alphaRest: Boolean = false,
): List<CustomizedCategory> {
    val visible = if (kids) {
        filterNot { AdultCategoryClassifier.isAdult(it.name) }
    } else {
        this
    }
    // Custom categories are passed separately from provider ones, so Kids Mode filters them too,
    // by name with the same classifier.
    val visibleCustoms = if (kids) {
        c.customCategories.filterNot { AdultCategoryClassifier.isAdult(it.name) }
    } else {
        c.customCategories
    }
    // Outside Kids Mode both lists pass through unchanged.
    return applyCustomizationsWithCustoms(visible, c, visibleCustoms, alphaRest)
}
