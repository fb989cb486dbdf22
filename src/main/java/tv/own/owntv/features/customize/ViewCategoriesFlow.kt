package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.content.AdultCategoryClassifier
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.model.MediaType

// Custom and provider categories with the profile's renames, hidden flags and order applied,
// filtered by the selected visibility tab. Emits an empty list when there is no profile.
internal suspend inline fun FlowCollector<List<CustomizeCatRow>>.viewCategoriesFlow(
  value: Triple<MediaType, CustomizeViewModel.Ctx, CustomizeVisibilityFilter>,
  viewModel: CustomizeViewModel,
) {
  val (type, ctx, visibilityFilter) = value
  emitAll(
    if (ctx.profileId < 0) {
      flowOf(emptyList())
    } else {
      // The providers that contribute this media type for this profile.
      val sourceIds = ctx.sourceIdsFor(type)
      // Emits only after all four sources have emitted, then again whenever any of them changes.
      combine(
        viewModel.categoryDao.observe(sourceIds, type),
        viewModel.customize.observe(ctx.profileId, type),
        viewModel.sourceDao.observeForProfile(ctx.profileId),
        viewModel.profileDao.observeById(ctx.profileId),
      ) { cats, cust, sources, profile ->
        // Source labels are only shown when the profile merges more than one provider.
        val srcName = sources.associate { it.id to it.name }.takeIf { sourceIds.size > 1 }
        // Maps each key to its rank, e.g. order [b, a] gives b=0, a=1. A duplicated key keeps its
        // last index.
        val order = cust.categoryOrder.withIndex().associate { (i, k) -> k to i }
        // A profile that is not found counts as non-kids, so no adult filtering applies.
        val kid = profile?.isKids == true
        val customRows = cust.customCategories
          // Kids profiles don't see custom categories with an adult name.
          .filterNot { kid && AdultCategoryClassifier.isAdult(it.name) }
          .map { cat ->
            CustomizeCatRow(cat.id, null, cat.name, cust.categoryNames[cat.id] ?: cat.name, cust.hiddenCategories.contains(cat.id), cust.categoryNames.containsKey(cat.id), "Custom")
          }
        val providerRows = cats
          // Kids profiles don't see provider categories with an adult name.
          .filterNot { kid && AdultCategoryClassifier.isAdult(it.name) }
          .map { cat ->
            val key = CustomizeKeys.category(cat)
            // Renames, hidden flags and order are looked up by the CustomizeKeys key, not by the
            // provider category id.
            CustomizeCatRow(key, cat.id, cat.name, cust.categoryNames[key] ?: cat.name, cust.hiddenCategories.contains(key), cust.categoryNames.containsKey(key), srcName?.get(cat.sourceId))
          }
        val rows = customRows + providerRows
        // User-ranked rows first, by their index in the custom order; the rest keep their order.
        val hasOrder = { r: CustomizeCatRow -> r.key in order }
        // partition keeps relative order, so unranked rows stay custom first, then in provider
        // order.
        val (ranked, unranked) = rows.partition(hasOrder)
        (ranked.sortedBy { order.getValue(it.key) } + unranked).filter { row -> visibilityFilter.accepts(row.hidden) }
      }
    },
  )
}
