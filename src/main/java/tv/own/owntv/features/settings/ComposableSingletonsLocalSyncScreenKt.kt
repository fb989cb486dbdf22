/*
 * Holds fixed composable lambdas as fields of one object, so callers reuse the same instances on
 * each recomposition instead of building new ones. They draw a phone icon whose tint follows
 * focus, popup-row icons (close, phone, downloads, backup, send, swap), a muted chevron and a dim
 * ellipsis. The entries share no state and can be read in any order.
 */
@file:Suppress("ObjectPropertyName", "unused")

package tv.own.owntv.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StagePopupIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

internal object ComposableSingletonsLocalSyncScreenKt {
    @JvmField
    val lambda_12739505: @Composable (Boolean) -> Unit =
        { focused: Boolean ->
            Box(
                modifier = Modifier.width(60.mpx),
                contentAlignment = Alignment.Center,
            ) {
                // The tint is StageColors.Text when focused and StageColors.Muted otherwise, and
                // the 34 mpx icon sits centred in a 60 mpx wide box.
                OwnTVIcon(
                    icon = OwnTVIcon.PHONE,
                    tint = if (focused) StageColors.Text else StageColors.Muted,
                    modifier = Modifier.size(34.mpx),
                )
            }
        }

    /**
     * The row lambdas never read their Boolean, so they look the same either way. Close is the
     * only row icon given its own tint, DestructiveRed.
     */
    @JvmField
    val lambda_255355656: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(
                icon = OwnTVIcon.CLOSE,
                tint = DestructiveRed,
            )
        }

    @JvmField
    val lambda_267139010: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(icon = OwnTVIcon.PHONE)
        }

    @JvmField
    val lambda_903948426: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(icon = OwnTVIcon.DOWNLOADS)
        }

    @JvmField
    val lambda_914099802: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(icon = OwnTVIcon.BACKUP)
        }

    /**
     * Draws an ellipsis in dim text at size 18, weight 700.
     */
    @JvmField
    val lambda_916022613: @Composable () -> Unit =
        {
            Text(
                text = "…",
                style = stageText(size = 18, weight = 700),
                color = StageColors.Dim,
            )
        }

    @JvmField
    val lambda_977717121: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(icon = OwnTVIcon.SEND)
        }

    /**
     * Draws a 20 mpx muted chevron that takes no focus input.
     */
    @JvmField
    val lambda_1357452239: @Composable () -> Unit =
        {
            OwnTVIcon(
                icon = OwnTVIcon.CHEVRON,
                tint = StageColors.Muted,
                modifier = Modifier.size(20.mpx),
            )
        }

    @JvmField
    val lambda_1567831607: @Composable RowScope.(Boolean) -> Unit =
        { it: Boolean ->
            StagePopupIcon(icon = OwnTVIcon.SWAP)
        }
}
