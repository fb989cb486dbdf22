/*
 * Registers the series view model with Koin, built through SeriesViewModelDefinition and cast to
 * SeriesViewModel.
 */
package tv.own.owntv.features.series

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.SeriesViewModelDefinition

/** The series section's view model. */
val seriesModule = module {
    viewModel { SeriesViewModelDefinition()(this, it) as SeriesViewModel }
}
