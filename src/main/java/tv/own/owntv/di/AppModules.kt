/*
 * Gathers the dependency-injection modules the application starts Koin with. One local module
 * holds a coroutine scope shared by every consumer that asks for it, and a list names every module
 * to load. Koin resolves get() calls across all loaded modules. A module left out of the list
 * therefore leaves its definitions unresolvable at the moment they are first requested.
 */
package tv.own.owntv.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module
import tv.own.owntv.core.backup.backupModule
import tv.own.owntv.core.companion.companionModule
import tv.own.owntv.core.customize.customizeModule
import tv.own.owntv.core.database.databaseModule
import tv.own.owntv.core.di.coreModule
import tv.own.owntv.core.download.downloadModule
import tv.own.owntv.core.live.liveCoreModule
import tv.own.owntv.core.metadata.metadataModule
import tv.own.owntv.core.network.networkModule
import tv.own.owntv.core.profile.profileModule
import tv.own.owntv.core.recording.recordingModule
import tv.own.owntv.core.reminder.reminderModule
import tv.own.owntv.core.setup.setupModule
import tv.own.owntv.core.sports.sportsModule
import tv.own.owntv.core.sync.local.localSyncModule
import tv.own.owntv.core.sync.syncModule
import tv.own.owntv.core.sync.work.workModule
import tv.own.owntv.core.trending.trendingModule
import tv.own.owntv.features.epg.epgModule
import tv.own.owntv.features.home.homeModule
import tv.own.owntv.features.live.liveModule
import tv.own.owntv.features.more.moreModule
import tv.own.owntv.features.movies.moviesModule
import tv.own.owntv.features.search.searchModule
import tv.own.owntv.features.series.seriesModule
import tv.own.owntv.features.settings.settingsModule
import tv.own.owntv.features.shell.shellModule

/** App-wide singletons that belong to no other module: the scope that outlives every screen. */
val appModule = module {
    // SupervisorJob keeps one failed child coroutine from cancelling the scope and its siblings.
    // Because it is a single, every consumer shares this one scope, and work launched on it is
    // tied to no screen's lifecycle; nothing in this module cancels it.
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
}

/** Every module the application starts Koin with. */
val allModules = listOf(
    appModule, coreModule, databaseModule, networkModule, syncModule, providerCompatModule, setupModule, profileModule, playerModule, sportsModule, settingsModule, companionModule, customizeModule, metadataModule, downloadModule, recordingModule, liveCoreModule, shellModule, workModule, backupModule, trendingModule, reminderModule, epgModule, localSyncModule, homeModule, searchModule, liveModule, moviesModule, seriesModule, moreModule,
)
