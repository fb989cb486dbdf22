package tv.own.owntv.features.search

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.SearchReaderFactory
import tv.own.owntv.di.SearchViewModelCreator

/** The global search: its reader and its view model. Needs the DAOs, customizeModule and metadataModule. */
val searchModule = module {
    single(definition = SearchReaderFactory())
    viewModel { SearchViewModelCreator()(this, it) as SearchViewModel }
}
