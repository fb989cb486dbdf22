/*
 * Converts one loaded entity into a row by delegating to the view model with the category's media
 * type and the captured customizations.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.core.customize.SectionCustomizations

class AllItemsRowMapper(
    private val model: CustomizeItemsViewModel,
    private val ci: CustomizeItemsViewModel.CatInfo,
    private val cust: SectionCustomizations,
) : suspend (Any) -> CustomizeItemRow {
    override suspend fun invoke(entity: Any): CustomizeItemRow = model.mapToRow(entity, ci.mediaType, cust)
}
