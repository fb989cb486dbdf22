/*
 * Registers the player layer's shared objects and view models in one Koin module. Each single is
 * built on first request and then reused, so the player, live engines, subtitle classes and sleep
 * timer all share the same instances. Several definitions build on others here, as PlaybackEngines
 * does with the player and preview engines. StreamingHttpClient and SettingsRepository are not
 * defined here and are resolved from the container.
 */
package tv.own.owntv.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.core.network.StreamingHttpClient
import tv.own.owntv.core.player.ExternalPlayerLauncher
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.subtitles.OpenSubtitlesAccountManager
import tv.own.owntv.core.subtitles.SubtitleController
import tv.own.owntv.core.subtitles.SubtitleRepository
import tv.own.owntv.core.timeshift.TimeshiftManager
import tv.own.owntv.features.settings.DeleteSubtitlesViewModel
import tv.own.owntv.features.settings.OpenSubtitlesViewModel
import tv.own.owntv.features.subtitles.SubtitleSearchViewModel
import tv.own.owntv.player.HeroPreviewEngine
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LiveTuneController
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer
import tv.own.owntv.player.PlaybackEngines
import tv.own.owntv.player.PlaybackSession
import tv.own.owntv.player.PlayerDiagnostics
import tv.own.owntv.player.ScreenOff
import tv.own.owntv.player.SleepTimer
import tv.own.owntv.player.livePreviewEngine
import tv.own.owntv.player.ownTVPlayer

val playerModule = module {
    single { PlayerDiagnostics() }
    single { ownTVPlayer() }
    single { livePreviewEngine() }
    // The pool builds its live engines through this factory.
    single { LiveEnginePool { livePreviewEngine() } }
    // The last argument is a lambda, so get<OwnTVPlayer>() runs on every call and reads
    // hasActiveStream at that moment rather than once at construction.
    single<HeroPreviewEngine> {
        HeroPreviewEngine(
            androidContext(),
            get<StreamingHttpClient>(),
            get<SettingsRepository>(),
            { get<OwnTVPlayer>().hasActiveStream },
        )
    }
    single {
        PlaybackEngines(
            vod = get<OwnTVPlayer>(),
            live = get<LivePreviewEngine>(),
            liveEnginePool = get<LiveEnginePool>(),
            hero = get<HeroPreviewEngine>(),
        )
    }
    single { PlaybackSession(androidContext()) }
    single { TimeshiftManager(androidContext(), get<StreamingHttpClient>()) }
    single { LiveTuneController(get<OwnTVPlayer>(), get<TimeshiftManager>(), get<SettingsRepository>()) }
    single { ScreenOff(androidContext()) }
    single { ExternalPlayerLauncher(androidContext()) }
    single {
        // The cast requires OwnTVPlayer to implement SleepTimer.ItemEnd; if it does not, resolving
        // SleepTimer throws ClassCastException.
        SleepTimer(
            activeSessions = get<PlaybackSession>().active,
            screenOff = get<ScreenOff>(),
            itemEndSource = get<OwnTVPlayer>() as SleepTimer.ItemEnd,
        )
    }
    // Koin fills the three untyped get() calls from the constructor's parameter types.
    single { SubtitleRepository(androidContext(), get(), get(), get()) }
    single { OpenSubtitlesAccountManager(androidContext(), get()) }
    single {
        SubtitleController(
            subtitleRepository = get<SubtitleRepository>(),
            accountManager = get<OpenSubtitlesAccountManager>(),
            settingsRepository = get<SettingsRepository>(),
            player = get<OwnTVPlayer>(),
        )
    }
    // Each definition object is called with the Koin scope and the caller's parameters. Its result
    // is cast, so a wrong type fails with ClassCastException when the view model is requested.
    viewModel { SubtitleSearchViewModelDefinition()(this, it) as SubtitleSearchViewModel }
    viewModel { OpenSubtitlesViewModelDefinition()(this, it) as OpenSubtitlesViewModel }
    viewModel { DeleteSubtitlesViewModelDefinition()(this, it) as DeleteSubtitlesViewModel }
}
