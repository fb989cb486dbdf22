package tv.own.owntv.di

import tv.own.owntv.features.subtitles.SubtitleSearchViewModel

/** Koin ViewModel definition: builds [SubtitleSearchViewModel] from the SubtitleController in the scope. */
internal class SubtitleSearchViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> androidx.lifecycle.ViewModel {
    /**
     * This resolves the same SubtitleController type as the delete-subtitles definition. The
     * supplied parameters are ignored here as well.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): androidx.lifecycle.ViewModel =
        SubtitleSearchViewModel(scope.get<tv.own.owntv.core.subtitles.SubtitleController>())
}
