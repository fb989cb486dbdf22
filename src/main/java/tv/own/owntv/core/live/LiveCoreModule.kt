package tv.own.owntv.core.live

import org.koin.dsl.module
import tv.own.owntv.di.GuideReaderFactory
import tv.own.owntv.di.LiveEpgReaderFactory

/**
 * The live streams' bookkeeping the player, the workers and the setup share, and the programme readers of the live
 * screens and the guide. Needs the DAOs, networkModule, the EPG source store and the Stalker resolver.
 */
val liveCoreModule = module {
    single { WatchSession() }
    single { OpenStreamRegistry() }
    single { ConnectionLimits(get(), get(), get()) }
    single(definition = LiveEpgReaderFactory())
    single(definition = GuideReaderFactory())
}
