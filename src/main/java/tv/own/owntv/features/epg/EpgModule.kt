package tv.own.owntv.features.epg

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.EpgSourcesViewModelCreator
import tv.own.owntv.di.EpgViewModelCreator
import tv.own.owntv.features.settings.EpgSourcesViewModel

/**
 * The guide's and the guide feeds screen's view models. Need LiveEpgReader (liveCoreModule), the
 * EPG DAOs, the EPG source store and the reminder, recording and customisation services.
 */
val epgModule = module {
    viewModel { EpgViewModelCreator()(this, it) as EpgViewModel }
    viewModel { EpgSourcesViewModelCreator()(this, it) as EpgSourcesViewModel }
}
