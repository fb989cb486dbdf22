/*
 * Draws one subtitle search result as a popup option. The title is the release name, or the file
 * name when the release is blank. Beneath it is the language's display name, or the raw code when
 * the locale gives no name.
 */
package tv.own.owntv.features.subtitles

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import java.util.Locale
import tv.own.owntv.ui.components.OwnTVSpinner
import tv.own.owntv.ui.stage.StagePopupOption

/** One search result: release name, language; a spinner while it downloads, others wait meanwhile. */
@Composable
internal fun ResultItem(
    result: SubtitleSearchViewModel.Result,
    applying: Boolean,
    isApplying: Boolean,
    firstRowFocus: FocusRequester?,
    onApply: () -> Unit,
) {
    // While any result downloads, only the downloading option stays enabled and shows the spinner,
    // and the rest are disabled; only the row given firstRowFocus takes that requester.
    StagePopupOption(
        title = result.release.ifBlank { result.fileName },
        onClick = onApply,
        modifier = if (firstRowFocus != null) Modifier.focusRequester(firstRowFocus) else Modifier,
        subtitle = Locale.forLanguageTag(result.language).displayLanguage.ifBlank { result.language },
        enabled = !isApplying || applying,
        trailing = if (applying) { _ -> OwnTVSpinner(28) } else null,
    )
}
