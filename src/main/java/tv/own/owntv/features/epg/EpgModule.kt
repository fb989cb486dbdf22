package tv.own.owntv.features.epg

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.EpgViewModelCreator

/**
 * The guide's view model. Needs LiveEpgReader (liveCoreModule), the EPG DAOs, the EPG source store
 * and the reminder, recording and customisation services.
 */
val epgModule = module {
    viewModel { EpgViewModelCreator()(this, it) as EpgViewModel }
}
