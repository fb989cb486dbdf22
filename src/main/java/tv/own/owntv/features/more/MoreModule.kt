package tv.own.owntv.features.more

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.MoreCountsViewModelCreator

/** The More hub's view model. Needs the DAOs, backupModule, liveCoreModule, customizeModule and localSyncModule. */
val moreModule = module {
    viewModel { MoreCountsViewModelCreator()(this, it) as MoreCountsViewModel }
}
