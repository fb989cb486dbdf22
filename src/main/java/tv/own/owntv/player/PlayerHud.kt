package tv.own.owntv.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R

// This file holds part of the HUD's top-level declarations: timing constants, and the
// composable helpers that turn a stream's codec, resolution and decoder, or a playback
// failure, into the text shown on screen.
private const val TRACK_POLL_MS = 300L
/**
 * 20 tries at 300 ms each give 6,000 ms in all.
 */
private const val TRACK_POLL_TRIES = 20
private const val RECONNECT_NOTICE_AFTER_MS = 10_000L
private const val PLAYER_SHORTCUT_LONG_PRESS_MS = 600L
private const val DIRECT_TUNE_PLAYBACK_WAIT_MS = 8_000L
private const val DIRECT_TUNE_FEEDBACK_MS = 1_500L
private const val MAX_DIRECT_TUNE_DIGITS = 5
const val DIRECT_TUNE_TIMEOUT_MS = 2_000L

@Composable
fun MediaSpec.displayText(): String {
    val decoderText =
        decoder?.let { decoder ->
            when (decoder) {
                is DecoderSpec.Hardware -> {
                    // The hardware label always comes first; the direct label is added only when
                    // set.
                    buildList {
                        add(stringResource(R.string.player_decoder_hardware))
                        if (decoder.direct) add(stringResource(R.string.player_decoder_direct))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
                is DecoderSpec.Software -> {
                    buildList {
                        add(stringResource(R.string.player_decoder_software))
                        if (decoder.gpu) add(stringResource(R.string.player_decoder_gpu))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
                is DecoderSpec.Named -> {
                    buildList {
                        // Only "exoplayer" and "mpv" are matched, ignoring case, to localized
                        // names; any other value is shown as given.
                        add(
                            when (decoder.value.lowercase()) {
                                "exoplayer" -> stringResource(R.string.settings_player_exoplayer)
                                "mpv" -> stringResource(R.string.settings_player_mpv)
                                else -> decoder.value
                            },
                        )
                        if (decoder.hardware) add(stringResource(R.string.player_decoder_hardware))
                        if (decoder.direct) add(stringResource(R.string.player_decoder_direct))
                    }.joinToString(stringResource(R.string.player_metadata_separator))
                }
            }
        }
    // Null parts are dropped rather than joined, so a spec with no codec, resolution or decoder
    // yields an empty string.
    return listOfNotNull(
        codec,
        resolution,
        decoderText,
    ).joinToString(stringResource(R.string.player_metadata_separator))
}

@Composable
private fun PlaybackFailure.displayText(): String {
    // Read so that a configuration change recomposes and re-resolves the text.
    LocalConfiguration.current
    val resources = LocalContext.current.resources
    // Keyed on resources so the lambda is rebuilt when they change; the list is spread into
    // getString as its format arguments.
    val resolve =
        remember(resources) {
            { resource: Int, args: List<*> ->
                resources.getString(resource, *args.toTypedArray())
            }
        }
    return describe(this, resolve)
}
