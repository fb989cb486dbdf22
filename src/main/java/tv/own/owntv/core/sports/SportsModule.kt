package tv.own.owntv.core.sports

import android.app.ActivityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.core.di.AutoRebuildFlow
import tv.own.owntv.core.di.CalendarFollowedLeaguesFlow
import tv.own.owntv.core.di.CalendarRefreshDaysFlow
import tv.own.owntv.core.di.FollowedLeaguesFlow
import tv.own.owntv.core.di.LiveRefreshSecondsFlow
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.SportsPlaybackFactory
import tv.own.owntv.di.SportsSettingsViewModelDefinition
import tv.own.owntv.di.SportsViewModelDefinition
import tv.own.owntv.features.sports.SportsSettingsViewModel
import tv.own.owntv.features.sports.SportsViewModel

/**
 * The sports feed, board, calendar and team schedules, all behind one gate; the channels that show a
 * match, match alerts, playback and the sports view models. Koin property
 * `sportsBaseUrl` points the feed at another server (the stand-in on 127.0.0.1 for tests and the
 * start).
 */
val sportsModule = module {
    single { SportsRefreshPolicy() }
    single { SportsGate(get()) }
    single { SportsActivityTracker() }
    single<SportsSource> {
        EspnSportsSource(
            get(),
            getProperty("sportsBaseUrl", EspnSportsSource.SITE),
            getProperty("sportsBaseUrl", EspnSportsSource.WEB),
        )
    }
    single {
        val config = get<SettingsRepository>().activeSportsConfig
        SportsRepository(
            get(), get(), FollowedLeaguesFlow(config), LiveRefreshSecondsFlow(config), AutoRebuildFlow(config),
            androidContext().filesDir, CoroutineScope(SupervisorJob() + Dispatchers.Default),
            activity = get(), gate = get(),
        ).also { repo ->
            // Match alerts follow the board from its start; background work is allowed unless the
            // user restricted the app.
            MatchAlertHost.backgroundAllowed = androidContext().getSystemService(ActivityManager::class.java)?.isBackgroundRestricted != true
            get<MatchAlertScheduler>().follow(repo.board, config)
        }
    }
    single {
        val config = get<SettingsRepository>().activeSportsConfig
        SportsCalendar(
            get(), get(), get<SportsRepository>().board, CalendarFollowedLeaguesFlow(config),
            CalendarRefreshDaysFlow(config), androidContext().filesDir, CoroutineScope(SupervisorJob() + Dispatchers.Default),
        )
    }
    single { SportsTeams(get(), get(), get()) }
    single<WatchData> { RoomWatchData(get(), get(), get(), get(), get(), get(), get()) }
    single { WatchReader(get()) }
    single { SportOnChannels(get()) }
    single { MatchAlertScheduler(androidContext(), get(), androidContext().filesDir) }
    single { MatchNotifications(androidContext(), get()) }
    single { SportsAlertsSetup(androidContext(), get(), get(), get(), get(), get()) }
    single { SportsPlaybackFactory()(this, it) }
    viewModel { SportsViewModelDefinition()(this, it) as SportsViewModel }
    viewModel { SportsSettingsViewModelDefinition()(this, it) as SportsSettingsViewModel }
}
