package tv.own.owntv.features.live

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.LiveEpgReaderFactory

/** The live section: its programme reader and its view model. */
val liveModule = module {
    single(definition = LiveEpgReaderFactory())
    viewModel {
        LiveViewModel(
            channelDao = get(),
            categoryDao = get(),
            customCategoryDao = get(),
            favoriteDao = get(),
            historyDao = get(),
            contentOrderDao = get(),
            profileDao = get(),
            sourceDao = get(),
            settings = get(),
            customize = get(),
            launcherIntegrationRepository = get(),
            streamUrlResolver = get(),
            xtreamClient = get(),
            previewEngine = get(),
            player = get(),
            tuneController = get(),
            liveEpgReader = get(),
        )
    }
}
