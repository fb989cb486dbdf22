/*
 * Bundles the category info, the ordering flag and the section customizations into one Triple,
 * fitting a three-argument suspend combine transform.
 */
package tv.own.owntv.features.customize

import tv.own.owntv.core.customize.SectionCustomizations

class AllItemsCombineFunction :
    suspend (CustomizeItemsViewModel.CatInfo, Boolean, SectionCustomizations) ->
        Triple<CustomizeItemsViewModel.CatInfo, Boolean, SectionCustomizations> {
    override suspend fun invoke(
        ci: CustomizeItemsViewModel.CatInfo,
        ordered: Boolean,
        cust: SectionCustomizations,
    ): Triple<CustomizeItemsViewModel.CatInfo, Boolean, SectionCustomizations> = Triple(ci, ordered, cust)
}
