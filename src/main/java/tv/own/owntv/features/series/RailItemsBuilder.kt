package tv.own.owntv.features.series

import tv.own.owntv.core.customize.railCategories
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveRailItem

/**
 * Builds the series rail: the default entries followed by one chip per
 * folder or custom category, labelled with its source where that helps.
 */
internal class RailItemsBuilder(private val ctx: SeriesViewModel.Ctx) {
    operator fun invoke(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        sort: SettingsRepository.SortMode,
        profile: ProfileEntity?,
    ): List<LiveRailItem> {
        val folders = cats.railCategories(
            cust,
            profile?.isKids == true,
            // The rail chips are sorted A–Z when the user has chosen it.
            sort == SettingsRepository.SortMode.ALPHA,
        )
        // Only label the chips by source when more than one source is set up.
        val sourceNames = ctx.sourceNames.takeIf { it.size > 1 }.orEmpty()
        val byId = cats.associateBy { it.id }
        // The default entries always come first; folder and custom chips follow in the order
        // railCategories returns.
        return SeriesViewModel.defaultRail + folders.map { c ->
            val key = c.categoryId?.let { LiveKey.Folder(it) }
                ?: LiveKey.Custom(c.customId!!)
            LiveRailItem(
                key = key,
                label = c.displayName,
                sourceName = c.categoryId?.let { byId[it]?.let { src -> sourceNames[src.sourceId] } },
                sourceId = c.categoryId?.let { byId[it]?.sourceId },
            )
        }
    }
}
