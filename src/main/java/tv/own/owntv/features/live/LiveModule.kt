/*
 * Registers with Koin how to build the live section's view model and wires each constructor
 * argument from the container.
 */
package tv.own.owntv.features.live

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** The live section's view model. */
val liveModule = module {
    // Built per view model owner. Each get() is resolved by its parameter type, so each one must
    // be bound in a loaded module.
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
            recordings = get(),
        )
    }
}
