package tv.own.owntv.di

import tv.own.owntv.features.settings.DeleteSubtitlesViewModel

/** Koin ViewModel definition: builds [DeleteSubtitlesViewModel] from the SubtitleController in the scope. */
internal class DeleteSubtitlesViewModelDefinition : (org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder) -> androidx.lifecycle.ViewModel {
    /**
     * The SubtitleController always comes from the scope. The parameters are ignored, so a caller
     * cannot pass a different one in.
     */
    override fun invoke(scope: org.koin.core.scope.Scope, parameters: org.koin.core.parameter.ParametersHolder): androidx.lifecycle.ViewModel =
        DeleteSubtitlesViewModel(scope.get<tv.own.owntv.core.subtitles.SubtitleController>())
}
