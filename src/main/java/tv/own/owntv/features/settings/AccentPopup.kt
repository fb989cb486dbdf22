package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.stage.StagePopupRadio
import tv.own.owntv.ui.theme.labelRes

/**
 * The accent colour popup: a sample drawn in the accent, then one row a preset with the [current]
 * one marked. A pick applies at once, so the sample shows it; back closes.
 */
@Composable
internal fun AccentPopup(current: AccentColor, onPick: (AccentColor) -> Unit, onDismiss: () -> Unit) {
    StagePopup(onDismiss, stringResource(R.string.settings_accent), body = stringResource(R.string.settings_help_accent)) {
        ComposableSingletonsAccentPopupKt.`lambda$-740579105`()
        AccentColor.entries.forEach { accent ->
            StagePopupOption(
                stringResource(accent.labelRes), { onPick(accent) }, chosen = accent == current,
                trailing = { focused -> StagePopupRadio(accent == current, focused) },
            )
        }
    }
}
