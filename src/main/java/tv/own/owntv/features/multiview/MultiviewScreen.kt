/*
 * Renders a wall of live preview tiles from a MultiviewState, laid out two per row. Tiles with a
 * channel draw their stream from an engine taken from the state's pool. MultiviewScreen keeps the
 * tile menu's target index and one FocusRequester per tile. Tile reports focus back through
 * state.focus and hands key events to TileKeyHandler. It also watches its engine's playing flag
 * and state to call markStreaming, markStreamLost and silenceFailed. Every menu action clears the
 * menu target before it calls into the state or a screen callback. tileFailureText and TileCaption
 * supply the text shown over the video or in its place.
 */
package tv.own.owntv.features.multiview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

import tv.own.owntv.R
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.live.displayText
import tv.own.owntv.player.ExoPreviewSurface
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.PlaybackFailure
import tv.own.owntv.player.describe
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.hudInk
import tv.own.owntv.ui.theme.hudShade
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * How long isPlaying must stay false before a tile is reported lost. A 5-second stall that ends
 * never reaches markStreamLost, because collectLatest cancels the pending delay as soon as playing
 * turns true again.
 */
private const val StreamLostGraceMs = 12_000L
/**
 * One gap is used both between rows and between the tiles of a row, so the spacing is even in both
 * directions.
 */
private val TileGap = 6.dp
/**
 * Shared by clip and border, so the focus ring follows the same rounded corners as the tile's
 * content.
 */
private val TileShape = RoundedCornerShape(10.dp)

/**
 * The multiview wall: the tiles laid out two per row, each with its own
 * preview stream. OK on a tile picks a channel for it; a long press opens
 * the tile menu.
 */
@Composable
fun MultiviewScreen(
    state: MultiviewState,
    onPickChannel: (Int) -> Unit,
    onFullscreen: (ChannelEntity) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tile menu's target index (null = closed).
    val menuFor = remember { mutableStateOf<Int?>(null) }
    // One requester per tile, re-created whenever the tile count changes.
    val focusRequesters = remember(state.tiles.size) {
        // The list is keyed on the tile count, so after addTile or any change in size every
        // requester is rebuilt. Indices into this list then always match state.tiles.
        List(state.tiles.size) { FocusRequester() }
    }

    // Park focus on the focused tile when the wall first composes.
    LaunchedEffect(Unit) {
        // The tile may not be attached yet; there is nothing to focus then.
        runCatching { focusRequesters[state.focused].requestFocus() }
    }

    // System BACK exits the wall unless the tile menu is open.
    BackHandler(enabled = menuFor.value == null) { onExit() }

    // The black background shows through the TileGap spaces between tiles.
    Box(modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(TileGap),
        ) {
            // Splits the indices into rows of two, so 5 tiles give [0,1], [2,3], [4]. Each row has
            // weight 1f, so all rows share the height equally.
            state.tiles.indices.chunked(2).forEach { row ->
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(TileGap),
                ) {
                    // Each tile has weight 1f, so the tiles in a full row split the width evenly.
                    row.forEach { index ->
                        Tile(
                            state, index, focusRequesters[index],
                            onPickChannel = { onPickChannel(index) },
                            onMenu = { menuFor.value = index },
                            modifier = Modifier.weight(1f).fillMaxSize(),
                        )
                    }
                    // A short last row keeps its tile at half width.
                    if (row.size == 1) Box(Modifier.weight(1f))
                }
            }
        }
    }

    // The menu exists only while menuFor holds an index. Each action sets it back to null first,
    // which also re-enables the BackHandler.
    menuFor.value?.let { tile ->
        MultiviewTileMenu(
            hasChannel = state.tiles[tile].channel != null,
            soundOnly = tile in state.soundOnly,
            onAdd = if (state.canAddTile) {
                {
                    // The menu is closed before the tile list grows.
                    menuFor.value = null
                    state.addTile()
                    // lastIndex is read after addTile, so it already counts the added tile.
                    state.focus(state.tiles.lastIndex) // the new tile takes focus
                }
            } else null,
            onZap = {
                menuFor.value = null
                onPickChannel(tile)
            },
            onFullscreen = {
                menuFor.value = null
                state.tiles[tile].channel?.let(onFullscreen)
            },
            onSound = {
                menuFor.value = null
                state.giveSoundTo(tile)
            },
            onSoundOnly = {
                menuFor.value = null
                state.setSoundOnly(tile, tile !in state.soundOnly)
            },
            onRemove = {
                menuFor.value = null
                state.clear(tile)
            },
            onDismiss = { menuFor.value = null },
        )
    }
}

/**
 * Draws one tile and picks its content by precedence: a channel first, then the device limit, then
 * a refusal, and otherwise the empty prompt.
 */
@Composable
private fun Tile(
    state: MultiviewState,
    index: Int,
    focusRequester: FocusRequester,
    onPickChannel: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tile = state.tiles[index]
    // The border width and colour both depend on this comparison with state.focused.
    val focused = state.focused == index

    // When OK went down; holding it long enough opens the menu (TileKeyHandler).
    val okDownAt = remember { mutableStateOf(0L) }
    // focusRequester comes before focusable so that the requester binds to this tile's focus node.
    // onFocusChanged writes D-pad moves back into state.focused, which redraws the border.
    Box(
        modifier
            .clip(TileShape)
            .background(StageColors.Ink.copy(alpha = 0.04f))
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) stageAccent.accent else StageColors.Ink.copy(alpha = 0.08f),
                TileShape,
            )
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) state.focus(index) }
            .focusable()
            .onKeyEvent(TileKeyHandler(onMenu, tile, onPickChannel, state, index, okDownAt)),
        contentAlignment = Alignment.TopStart,
    ) {
        val channel = tile.channel
        val refusal = tile.refusal
        // A tile with a channel shows its stream even if deviceLimit or refusal is also set.
        // deviceLimit is checked before refusal.
        when {
            channel != null -> {
                // Each tile's engine comes from the state's pool.
                val engine = state.pool.engineFor(index)
                // collectAsState recomposes the tile whenever the engine's state or error changes.
                val engineState by engine.state.collectAsState()
                val failure by engine.error.collectAsState()
                // Follows the stream while the tile keeps its channel.
                LaunchedEffect(index, channel.id) {
                    // The effect is keyed on index and channel.id, so changing the channel
                    // restarts this watch. collectLatest cancels the previous block on each new
                    // value. A false value followed by 12 seconds with no true calls
                    // markStreamLost once, and a true value within that window cancels it.
                    engine.isPlaying.collectLatest { playing ->
                        if (playing) {
                            state.markStreaming(index)
                        } else {
                            delay(StreamLostGraceMs)
                            state.markStreamLost(index)
                        }
                    }
                }
                // A failed tile gives up the sound.
                LaunchedEffect(engineState, index) {
                    if (engineState == LivePreviewEngine.State.ERROR) {
                        state.silenceFailed(index)
                    }
                }

                // The sound-only check comes before the error check, so a sound-only tile whose
                // engine is in ERROR still shows the note, not the failure text.
                if (index in state.soundOnly) {
                    // Sound-only tile: it plays the audio and shows a note instead of video.
                    Text(
                        stringResource(R.string.multiview_sound_only_note),
                        Modifier.align(Alignment.Center).padding(24.dp),
                        color = StageColors.Muted,
                        style = stageText(25, 400),
                        textAlign = TextAlign.Center,
                    )
                } else if (engineState == LivePreviewEngine.State.ERROR) {
                    // The failure from engine.error is turned into text here, and the note
                    // replaces the video surface.
                    Text(
                        tileFailureText(failure),
                        Modifier.align(Alignment.Center).padding(24.dp),
                        color = StageColors.Muted,
                        style = stageText(25, 400),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    ExoPreviewSurface(engine, Modifier.fillMaxSize(), textureView = true, letterbox = true)
                }

                // Channel name; the speaker mark shows which tile has the sound.
                TileCaption(
                    channel.name,
                    audible = state.audible == index,
                )
            }
            // A tile with no channel that hit the device limit shows the same string as a
            // DecoderExhausted failure.
            tile.deviceLimit -> Text(
                stringResource(R.string.multiview_decoder_exhausted),
                Modifier.align(Alignment.Center).padding(24.dp),
                color = StageColors.Muted,
                style = stageText(25, 400),
                textAlign = TextAlign.Center,
            )
            // The refusal is turned into text using the current Context's resources.
            refusal != null -> Text(
                displayText(refusal, LocalContext.current.resources),
                Modifier.align(Alignment.Center).padding(24.dp),
                color = StageColors.Muted,
                style = stageText(25, 400),
                textAlign = TextAlign.Center,
            )
            // Empty tile: a centered prompt to add a channel.
            else -> Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OwnTVIcon(OwnTVIcon.ADD, StageColors.Muted, Modifier.size(28.dp))
                Text(
                    stringResource(R.string.multiview_add_channel),
                    color = StageColors.Muted,
                    style = stageText(25, 500),
                )
            }
        }
    }
}

/**
 * DecoderExhausted and null are mapped to fixed strings. Any other failure formats itself through
 * describe, which is given a resolver that looks up a string resource id with its arguments.
 */
@Composable
private fun tileFailureText(failure: PlaybackFailure?): String {
    if (failure == PlaybackFailure.DecoderExhausted) return stringResource(R.string.multiview_decoder_exhausted)
    if (failure == null) return stringResource(R.string.player_error_channel)
    // Read so the text follows configuration changes.
    LocalConfiguration.current
    val resources = LocalContext.current.resources
    // Keyed on resources, so the resolver lambda is rebuilt only when the Resources object
    // changes.
    val resolve = remember(resources) {
        { id: Int, args: List<Any> -> resources.getString(id, *args.toTypedArray()) }
    }
    // describe decides which id and arguments to pass to resolve.
    return failure.describe(resolve)
}

/**
 * The caption is pinned to the tile's bottom-start corner through BoxScope.align. It sits on a
 * translucent shade so it stays readable over video.
 */
@Composable
private fun BoxScope.TileCaption(
    name: String,
    audible: Boolean,
) {
    // Read here in composition, because stringResource cannot be called inside the non-composable
    // semantics block below.
    val audioTileLabel = stringResource(R.string.multiview_audio_tile)
    Row(
        Modifier
            .align(Alignment.BottomStart)
            .padding(10.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(hudShade(0.55f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At most one tile shows the mark at a time, because the caller passes true only when
        // state.audible equals the tile's index.
        if (audible) {
            // The speaker mark names the tile that has the sound.
            OwnTVIcon(
                OwnTVIcon.VOLUME_HIGH,
                stageAccent.accent,
                Modifier.size(14.dp).semantics { contentDescription = audioTileLabel },
            )
        }
        // Long channel names are cut to one line with an ellipsis so the caption never grows
        // taller.
        Text(
            name,
            color = hudInk,
            style = stageText(25, 600),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
