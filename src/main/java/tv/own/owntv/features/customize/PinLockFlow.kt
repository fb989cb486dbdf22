package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// The customize pin lock state for this profile; locked when there is no profile.
internal suspend inline fun FlowCollector<CustomizeViewModel.PinLock>.pinLockFlow(
  ctx: CustomizeViewModel.Ctx,
  viewModel: CustomizeViewModel,
) {
  // A negative profileId marks no profile, and the settings store is not read for it.
  emitAll(
    if (ctx.profileId < 0) flowOf(CustomizeViewModel.PinLock(true))
    else viewModel.settings.customizePin(ctx.profileId).pinLockMap(),
  )
}
