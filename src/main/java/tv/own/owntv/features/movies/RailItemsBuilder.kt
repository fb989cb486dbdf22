package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.railCategories
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.live.LiveKey
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.live.LiveRailItem

/**
 * Builds the movie rail: the static defaults plus the catalog folders,
 * resolving each folder's display name, source name and source id.
 */
internal class RailItemsBuilder(private val c: MovieViewModel.Ctx) {

    fun build(
        cats: List<CategoryEntity>,
        cust: SectionCustomizations,
        sort: SettingsRepository.SortMode,
        profile: ProfileEntity?,
    ): List<LiveRailItem> {
        // A null profile counts as not kids; only ALPHA sorting is passed as alphabetical.
        val ordered = cats.railCategories(
            cust,
            profile?.isKids == true,
            sort == SettingsRepository.SortMode.ALPHA,
        )
        // Source names are only shown when more than one source exists
        val multiSource = c.sourceNameById.takeIf { it.size > 1 }.orEmpty()
        // Folders whose id is absent from cats get null sourceName and sourceId.
        val catById = cats.associateBy { it.id }
        // Entries without a categoryId must carry a customId; with one or no sources every
        // sourceName is null.
        val folders = ordered.map { cat ->
            LiveRailItem(
                key = cat.categoryId?.let { LiveKey.Folder(it) } ?: LiveKey.Custom(cat.customId!!),
                label = cat.displayName,
                sourceName = cat.categoryId?.let { catById[it]?.let { c2 -> multiSource[c2.sourceId] } },
                sourceId = cat.categoryId?.let { catById[it]?.sourceId },
            )
        }
        // Defaults always come before the folders.
        return MovieViewModel.defaultRail + folders
    }
}
