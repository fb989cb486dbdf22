package tv.own.owntv.player

import kotlinx.coroutines.flow.Flow

/** Holds or releases the playback locks each time [gate] emits. */
internal suspend fun OwnTVPlayer.holdPlaybackLocksWhile(gate: Flow<Boolean>) {
    // Never returns while the gate stays active; every emitted value, repeats included, reaches
    // holdPlaybackLocks.
    gate.collect(::holdPlaybackLocks)
}
