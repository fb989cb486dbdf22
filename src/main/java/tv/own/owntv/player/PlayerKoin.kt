package tv.own.owntv.player

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

/** The main player; the app's [PlaybackSession] is active while it plays or buffers an item. */
fun Scope.ownTVPlayer(): OwnTVPlayer {
    val player = OwnTVPlayer(androidContext(), get(), get(), get(), OriginalLanguage(getKoin()))
    val session = get<PlaybackSession>()
    player.scope.launch {
        combine(player.isPlaying, player.buffering) { playing, buffering -> playing || buffering }
            .collect { session.active.value = it }
    }
    return player
}

fun Scope.livePreviewEngine(): LivePreviewEngine = LivePreviewEngine(androidContext())
