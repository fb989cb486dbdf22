/*
 * Registers the app's core services in Koin as singletons, each built on first request from the
 * Android context and other singletons that get() resolves by type.
 */
package tv.own.owntv.core.di

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.launcher.LauncherContinuationPlanner
import tv.own.owntv.core.launcher.LauncherIntegrationRepository
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.SeriesRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StalkerEpgLoader

/** Stateful global singletons. */
val coreModule =
    module {
        single { LocaleStore.from(androidContext()) }
        single { SettingsRepository(androidContext(), get()) }
        single { EpgSourceStore(androidContext()) }
        // The HttpClient and StalkerEpgLoader made here belong to this repository alone and are
        // not shared registrations.
        single { EpgRepository(androidContext(), HttpClient(get()), get(), get(), StalkerEpgLoader(get(), get()), get()) }
        single { LauncherContinuationPlanner(get(), get(), get(), get(), get()) }
        single { LauncherIntegrationRepository(androidContext(), get(), get()) }
        // Builds its own HttpClient and XtreamClient, separate from the instances the EPG
        // repository uses.
        single { SeriesRepository(get(), get(), XtreamClient(HttpClient(get()))) }
    }
