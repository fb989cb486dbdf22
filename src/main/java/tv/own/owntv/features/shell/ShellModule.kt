package tv.own.owntv.features.shell

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.RailCountsViewModelCreator

/** The shell's view models. */
val shellModule = module {
    viewModel { RailCountsViewModelCreator()(this, it) as RailCountsViewModel }
}
