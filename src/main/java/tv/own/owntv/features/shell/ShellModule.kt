/*
 * Registers RailCountsViewModel and ShellViewModel with Koin; each is built by its creator from
 * the di package and cast to its type.
 */
package tv.own.owntv.features.shell

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.RailCountsViewModelCreator
import tv.own.owntv.di.ShellViewModelFactory

/** The shell's view models. */
val shellModule = module {
    viewModel { RailCountsViewModelCreator()(this, it) as RailCountsViewModel }
    viewModel { ShellViewModelFactory()(this, it) as ShellViewModel }
}
