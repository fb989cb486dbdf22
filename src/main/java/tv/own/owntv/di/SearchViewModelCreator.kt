/*
 * Koin factory function that builds a SearchViewModel, resolving each of its six constructor
 * dependencies from the scope it is given.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import tv.own.owntv.core.content.SearchReader
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.metadata.MetadataRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.search.SearchViewModel

class SearchViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Argument order must match SearchViewModel's constructor. Each get resolves from the scope
     * and throws if no definition exists.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): ViewModel = SearchViewModel(
        p1.get<ProfileDao>(),
        p1.get<SourceDao>(),
        p1.get<CategoryDao>(),
        p1.get<SettingsRepository>(),
        p1.get<SearchReader>(),
        p1.get<MetadataRepository>()
    )
}
