/*
 * Registers the movies view model with Koin, which builds it from a shared definition.
 */
package tv.own.owntv.features.movies

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.MovieViewModelDefinition

/** The movies section's view model. */
val moviesModule = module {
    // The cast throws at creation when the definition returns another type.
    viewModel { MovieViewModelDefinition()(this, it) as MovieViewModel }
}
