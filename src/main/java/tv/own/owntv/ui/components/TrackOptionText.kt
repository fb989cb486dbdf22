/*
 * Builds the on-screen name of an audio or subtitle track: its own non-blank label first, then the
 * language name of its tag in the current locale, then a numbered string resource chosen by the
 * track kind.
 */
package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource

import java.util.Locale

import tv.own.owntv.R
import tv.own.owntv.player.TrackLabelKind
import tv.own.owntv.player.TrackOption

@Composable
fun TrackOption.displayLabel(): String {
    val configuration = LocalResources.current.configuration
    // Takes the first configured locale, or English when the locale list is empty.
    val locale =
        configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: Locale.ENGLISH
    val raw = label.takeIf { it.isNotBlank() }
    // The tag "und" counts as no language; if the lookup throws or gives a blank name, the
    // upper-cased tag is shown instead.
    val language = lang?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
        ?.let { tag ->
            val displayName =
                runCatching { Locale.forLanguageTag(tag).getDisplayLanguage(locale) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
            displayName ?: tag.uppercase(locale)
        }
    val number = displayNumber()
    val fallback = when (labelKind) {
        TrackLabelKind.AUDIO -> stringResource(R.string.player_audio_track_number, number)
        TrackLabelKind.SUBTITLE -> stringResource(R.string.player_subtitle_track_number, number)
    }
    return raw ?: language ?: fallback
}

/**
 * One-based: typeIndex 0 gives 1, and a negative typeIndex falls back to mpvId, so mpvId 2 gives
 * 3.
 */
private fun TrackOption.displayNumber(): Int =
    (typeIndex.takeIf { it >= 0 } ?: mpvId) + 1
