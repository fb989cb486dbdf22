package tv.own.owntv

import kotlinx.coroutines.delay
import org.koin.core.context.GlobalContext
import tv.own.owntv.core.sports.SportsRepository

// 15 sn bekledikten sonra SportsRepository'ye uygulamanın başladığını bildirir; hatalar yutulur.
suspend fun startSportsRepository() {
    delay(15_000)
    // Any failure, including Koin not resolving SportsRepository, is silently discarded.
    runCatching { GlobalContext.get().get<SportsRepository>().appStarted() }
}
