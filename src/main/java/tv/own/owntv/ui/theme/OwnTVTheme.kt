package tv.own.owntv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Accès aux couleurs de l'app depuis la composition : `OwnTVTheme.colors`. */
object OwnTVTheme {
    /**
     * Only reads LocalOwnTVColors, so it requires an active composition.
     */
    val colors: OwnTVColors
        @Composable
        @ReadOnlyComposable
        get() = LocalOwnTVColors.current
}
