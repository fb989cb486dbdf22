package tv.own.owntv.features.customize

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.model.MediaType

// Hidden channels of this section for the profile; empty when there is no profile.
internal suspend inline fun FlowCollector<Any?>.hiddenChannelsFlow(
  value: Pair<CustomizeViewModel.Ctx, MediaType>,
  viewModel: CustomizeViewModel,
) {
  val (ctx, type) = value
  emitAll(
    if (ctx.profileId < 0) {
      // The explicit Long-to-String? map type fixes the empty value's shape, since the collector
      // accepts Any?.
      flowOf(emptyMap<Long, String?>())
    } else {
      // Follows the profile's customize data for this media type only.
      viewModel.customize.observe(ctx.profileId, type).hiddenChannelsMap()
    },
  )
}
