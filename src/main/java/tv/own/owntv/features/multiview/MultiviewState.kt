package tv.own.owntv.features.multiview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.OpenStreamRegistry
import tv.own.owntv.features.live.LiveViewModel
import tv.own.owntv.features.live.sourceForChannel
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.MediaMeta

/** Most tiles a wall holds. */
private const val MAX_TILES = 9

/** The tile's picture is capped at this height: a tile is a quarter of the screen or less. */
private const val TILE_MAX_HEIGHT = 720

/**
 * One tile of the wall: its [channel] (null = empty), whether the device refused to decode it
 * ([deviceLimit]), or the provider's [refusal] of one more stream.
 */
data class MultiviewTile(
    val channel: ChannelEntity? = null,
    val deviceLimit: Boolean = false,
    val refusal: OpenStreamRegistry.Refusal? = null,
    /** The tile played at least once since it was filled. */
    val streaming: Boolean = false,
)

/**
 * The multiview wall: [tileCount] tiles to start with, each playing on its own engine from
 * [pool]. One tile at a time has the sound ([audible]); sound-only tiles keep their sound and show
 * no picture. Each open tile holds one of the provider's streams in [streamRegistry].
 */
class MultiviewState(
    val pool: LiveEnginePool,
    private val streamRegistry: OpenStreamRegistry,
    private val liveVm: LiveViewModel,
    tileCount: Int,
) {
    val tiles = mutableStateListOf<MultiviewTile>().apply { repeat(tileCount.coerceIn(1, MAX_TILES)) { add(MultiviewTile()) } }

    var focused by mutableIntStateOf(0)
        private set

    /** The tile whose sound plays; -1 = none. */
    var audible by mutableIntStateOf(-1)
        private set

    var soundOnly by mutableStateOf(emptySet<Int>())
        private set

    val canAddTile: Boolean get() = tiles.size < MAX_TILES

    private val starts = mutableMapOf<Int, Job>()

    /** The source whose connection each playing tile holds. */
    private val held = mutableMapOf<Int, Long>()

    fun focus(index: Int) {
        if (index in tiles.indices) focused = index
    }

    fun addTile() {
        if (canAddTile) tiles.add(MultiviewTile())
    }

    /**
     * Plays [channel] in tile [index]. The first filled tile takes the sound; a tile the provider
     * refuses one more stream for shows the refusal instead.
     */
    fun fill(index: Int, channel: ChannelEntity) {
        if (index !in tiles.indices) return
        close(index)
        tiles[index] = MultiviewTile(channel = channel)
        if (audible < 0 && index !in soundOnly) audible = index
        val engine = pool.engineFor(index)
        engine.maxVideoHeight = TILE_MAX_HEIGHT
        starts[index] = liveVm.viewModelScope.launch {
            val source = liveVm.sourceForChannel(channel)
            val refusal = source?.let { streamRegistry.acquire(it) }
            if (refusal != null) {
                tiles[index] = MultiviewTile(refusal = refusal)
                if (audible == index) audible = -1
                return@launch
            }
            source?.let { held[index] = it.id }
            val url = liveVm.playableUrl(channel) ?: return@launch
            engine.play(
                url,
                muted = !hasSound(index),
                meta = MediaMeta(title = channel.name, logoUrl = channel.logoUrl),
                userAgent = source?.userAgent,
                prerollSecs = null,
                liveBuffer = null,
                httpHeaders = channel.httpHeaders,
                drmConfig = channel.drmConfig,
                manifestType = channel.manifestType,
                directSource = channel.directSource,
            )
            checkDeviceLimit(false, engine, this@MultiviewState, index)
        }
    }

    /** Empties tile [index]; the sound moves to the next filled tile. */
    fun clear(index: Int) {
        if (index !in tiles.indices) return
        close(index)
        tiles[index] = MultiviewTile()
        soundOnly = soundOnly - index
        if (audible == index) {
            audible = tiles.indices.firstOrNull { tiles[it].channel != null } ?: -1
            applySound()
        }
    }

    /** Gives the sound to tile [index] alone; sound-only tiles keep theirs. */
    fun giveSoundTo(index: Int) {
        if (index !in tiles.indices || tiles[index].channel == null) return
        audible = index
        applySound()
    }

    /** A sound-only tile keeps playing its sound with the picture off. */
    fun setSoundOnly(index: Int, on: Boolean) {
        if (index !in tiles.indices) return
        soundOnly = if (on) soundOnly + index else soundOnly - index
        val engine = pool.engineFor(index)
        if (on) engine.enterAudioOnly() else engine.exitAudioOnly()
        applySound()
    }

    fun markStreaming(index: Int) {
        val tile = tiles.getOrNull(index) ?: return
        if (!tile.streaming) tiles[index] = tile.copy(streaming = true)
    }

    /** A tile that played and stopped for good gives up its provider stream. */
    fun markStreamLost(index: Int) {
        val tile = tiles.getOrNull(index) ?: return
        if (tile.streaming) {
            held.remove(index)?.let { streamRegistry.release(it) }
            tiles[index] = tile.copy(streaming = false)
        }
    }

    /** The tile never started and the device gave no error: it can't decode one more stream. */
    fun refuseDeviceLimit(index: Int) {
        if (index !in tiles.indices || tiles[index].channel == null) return
        close(index)
        tiles[index] = MultiviewTile(deviceLimit = true)
        if (audible == index) audible = -1
    }

    /** A failed tile gives up the sound. */
    fun silenceFailed(index: Int) {
        if (audible == index) {
            audible = -1
            applySound()
        }
    }

    fun releaseAll() {
        tiles.indices.forEach(::close)
        pool.releaseAll()
    }

    private fun hasSound(index: Int) = index == audible || index in soundOnly

    private fun applySound() {
        tiles.indices.forEach { i -> if (tiles[i].channel != null) pool.engineFor(i).muted = !hasSound(i) }
    }

    private fun close(index: Int) {
        starts.remove(index)?.cancel()
        if (tiles[index].channel != null) pool.engineFor(index).stop()
        held.remove(index)?.let { streamRegistry.release(it) }
    }
}
