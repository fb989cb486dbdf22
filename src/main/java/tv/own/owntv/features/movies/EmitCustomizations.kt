/*
 * Forwards the profile's movie section customizations into the enclosing collector as they change.
 */
package tv.own.owntv.features.movies

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.model.MediaType

internal suspend fun FlowCollector<Any?>.`emitCustomizations`(
    model: MovieViewModel,
    ctx: MovieViewModel.Ctx,
) {
    // With a negative profile id there is nothing to observe, so one default SectionCustomizations
    // is emitted and the flow ends.
    val custFlow = if (ctx.profileId < 0)
        flowOf(SectionCustomizations())
    else
        model.customize.observe(ctx.profileId, MediaType.MOVIE)
    emitAll(custFlow)
}
