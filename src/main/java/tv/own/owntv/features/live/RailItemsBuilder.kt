/*
 * Builds the live rail item list. It starts with the fixed entries from
 * LiveViewModel.railWithCatchup, which receives whether catchupCount is positive. It then adds one
 * item for each category that railCategories keeps, given the customizations, the profile's kids
 * flag and whether alphabetical sorting is on.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.railCategories
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository

internal class RailItemsBuilder(private val c: LiveViewModel.Ctx) {
    operator fun invoke(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        sort: SettingsRepository.SortMode,
        catchupCount: Int,
        profile: ProfileEntity?,
    ): List<LiveRailItem> {
        val visible = cats.railCategories(
            cust,
            profile?.isKids == true,
            sort == SettingsRepository.SortMode.ALPHA,
        )
        // Quellen-Name nur bei >1 Quelle zeigen.
        val multiSource = c.sourceNames.takeIf { it.size > 1 }.orEmpty()

        // Kategorien nach id indexieren.
        val srcBySource = cats.associateBy(CategoryEntity::id)

        // A category with a categoryId gets a Folder key; otherwise it must carry a customId, or
        // the !! throws.
        return LiveViewModel.railWithCatchup(catchupCount > 0) + visible.map { cat ->
            val key = cat.categoryId?.let { LiveKey.Folder(it) }
                ?: LiveKey.Custom(cat.customId!!)
            // The source name appears only when categoryId matches an id in cats and there are at
            // least two source names. With a single source, multiSource is empty and the name
            // stays null, while sourceId is still filled in.
            val source = cat.categoryId?.let { srcBySource[it] }?.let { multiSource[it.sourceId] }
            LiveRailItem(
                key = key,
                label = cat.displayName,
                sourceName = source,
                sourceId = cat.categoryId?.let { srcBySource[it]?.sourceId },
            )
        }
    }
}
