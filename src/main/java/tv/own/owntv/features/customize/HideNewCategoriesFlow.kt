package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Whether new categories start hidden for this profile; false when there is no profile.
internal suspend inline fun FlowCollector<Boolean>.hideNewCategoriesFlow(
  ctx: CustomizeViewModel.Ctx,
  viewModel: CustomizeViewModel,
) {
  emitAll(
    if (ctx.profileId < 0) {
      // A negative profileId marks no profile, and a single false is emitted without reading
      // settings.
      flowOf(false)
    } else {
      viewModel.settings.hideNewCategoriesDefault(ctx.profileId)
    },
  )
}
