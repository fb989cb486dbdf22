/*
 * Pairs a movie view-model context with its section customizations so both travel as one value.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations

internal fun ctxWithCustomizations(
    ctx: MovieViewModel.Ctx,
    customizations: SectionCustomizations,
): Pair<MovieViewModel.Ctx, SectionCustomizations> = ctx to customizations
