package tv.own.owntv.core.trending

import org.koin.dsl.module

/** The trending row's repository (the trending worker runs its refresh). */
val trendingModule = module {
    single { TrendingRepository(get(), get(), get(), get(), get()) }
}
