package tv.own.owntv.core.live

import org.koin.dsl.module

/** The live streams' bookkeeping the player, the workers and the setup share. Needs the DAOs and networkModule. */
val liveCoreModule = module {
    single { WatchSession() }
    single { OpenStreamRegistry() }
    single { ConnectionLimits(get(), get(), get()) }
}
