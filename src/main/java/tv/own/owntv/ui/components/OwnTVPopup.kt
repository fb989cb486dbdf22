/*
 * Shows caller content in a Compose Dialog whose window is pinned so the TV on-screen keyboard
 * never pans or resizes it. The dialog's Window is found by walking up the view tree, and its
 * soft-input mode is forced to adjust-nothing while the dialog is shown. A TvImeWatcher, attached
 * for the dialog's lifetime and polled after a keyboard request, reports where the keyboard top
 * lies. That value caps the height of the band the content is centred in. The content gets its own
 * density, the watcher and its metrics, and a null settings panel through composition locals; key
 * events can optionally be swallowed until focus first lands inside.
 */
package tv.own.owntv.ui.components

import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import tv.own.owntv.features.settings.LocalSettingsPanel
import tv.own.owntv.ui.theme.LocalPopupFontScaleFactor
import tv.own.owntv.ui.theme.LocalPopupSizeScaleFactor
import tv.own.owntv.ui.theme.LocalUiFontScaleFactor
import tv.own.owntv.ui.theme.PopupFontTheme

/**
 * Standardowe okno OwnTV:
 * - stale pozycjonowane do gory,
 * - nie przeskakuje przy klawiaturze TV,
 * - korzysta z lokalnego watch'a IME dla okna Dialog,
 * - uklad content-only ograniczony do obszaru nad klawiaturą,
 * - tresc dostaje LocalSettingsPanel = null.
 *
 * @param onDismissRequest    Wywolywane przy powrocie / kliknieciu poza oknem (gdy wlaczone)
 * @param dismissOnBackPress  Czy zamykac przy powrocie (domyslnie true)
 * @param dismissOnClickOutside Czy zamykac przy kliknieciu poza oknem (domyslnie true)
 * @param fontScale           Skala czcionek wewnatrz okna (domyslnie 0.7)
 * @param content             Wlasciwa tresc popupu
 */
@Composable
fun OwnTVPopup(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean        = true,
    dismissOnClickOutside: Boolean  = true,
    fontScale: Float                = 0.7f,
    /**
     * true = tresc na calym oknie, bez ograniczenia nad klawiatura i bez [PopupFontTheme];
     * gestosc jak w aplikacji (patrz [stageScaled]).
     */
    stageLayout: Boolean            = false,
    /** Gdy [stageLayout] = true — gestosc i skala czcionek uwzgledniaja mnozniki popupu. */
    stageScaled: Boolean            = true,
    /** true = remote keys are held back until focus has landed inside the content. */
    traverseFocusSettled: Boolean   = false,
    content: @Composable () -> Unit
) {
    // Read before Dialog so the stage branch can use the caller's density rather than the one
    // inside the dialog's composition.
    val appDensity = LocalDensity.current
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside
        )
    ) {
        // The view inside Dialog belongs to the dialog's own window; if no ancestor is a
        // DialogWindowProvider, dialogWindow is null and every window call below is skipped
        // through ?.
        val view = LocalView.current
        // Okno dialogu: pierwszy przodek widoku bedacy DialogWindowProvider.
        val dialogWindow = generateSequence(view.parent) { it.parent }
            .firstOrNull { it is DialogWindowProvider }
            ?.let { (it as DialogWindowProvider).window }

        // Keyed on the window. It saves the old soft-input mode and restores only that mode on
        // dispose; the cleared flags are not set back. Adjust-nothing keeps the window still when
        // the keyboard opens, so positioning relies on the watcher's metrics instead.
        DisposableEffect(dialogWindow) {
            val previous = dialogWindow?.attributes?.softInputMode
            dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            dialogWindow?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
            onDispose {
                previous?.let { dialogWindow?.setSoftInputMode(it) }
            }
        }

        // Runs after every successful recomposition and reapplies the same flag and mode, in case
        // they were reset after the initial effect.
        SideEffect {
            dialogWindow?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialogWindow?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
        }

        // With traverseFocusSettled false this starts true, so keys pass at once. Otherwise
        // onPreviewKeyEvent returns true, consuming each key, until any descendant gains focus.
        // From then on it stays true for this composition.
        var settled by remember { mutableStateOf(!traverseFocusSettled) }
        val settle = Modifier
            .onFocusChanged { if (it.hasFocus) settled = true }
            .onPreviewKeyEvent { !settled }

        val tvImeWatcher = remember(view) { TvImeWatcher(view) }
        DisposableEffect(tvImeWatcher) {
            tvImeWatcher.attach()
            onDispose { tvImeWatcher.detach() }
        }
        val tvImeMetrics = tvImeWatcher.metrics
        // Restarts whenever imeRequested changes. When it becomes true, it polls 20 times at 100
        // ms, about two seconds. A change back to false cancels the loop.
        LaunchedEffect(tvImeWatcher.imeRequested) {
            if (!tvImeWatcher.imeRequested) return@LaunchedEffect
            repeat(20) {
                delay(100L)
                tvImeWatcher.poll()
            }
        }

        val density = LocalDensity.current
        // Falls back to the resources' display height when the watcher reports zero or less.
        val screenHeightPx = tvImeMetrics.displayHeightPx.takeIf { it > 0 }
            ?: view.resources.displayMetrics.heightPixels
        val topInsetPx = with(density) { 24.dp.roundToPx() }
        val bottomInsetPx = with(density) { 24.dp.roundToPx() }
        val imeGapPx = with(density) { 16.dp.roundToPx() }
        // Example at density 2 (24 dp = 48 px, 16 dp = 32 px), screen 1080 px. With the keyboard
        // hidden, the bottom is 1032 and the height is 984. With the keyboard visible and its top
        // at 600, the bottom is 568 and the height is 520. Both clamps keep the height at least 1
        // px even if the keyboard top is above the inset.
        val maxPopupBottomPx = if (tvImeMetrics.visible) {
            (tvImeMetrics.keyboardTopPx - imeGapPx).coerceAtLeast(topInsetPx)
        } else {
            (screenHeightPx - bottomInsetPx).coerceAtLeast(topInsetPx)
        }
        val maxPopupHeightPx = (maxPopupBottomPx - topInsetPx).coerceAtLeast(1)
        val maxPopupHeight = with(density) { maxPopupHeightPx.toDp() }

        if (stageLayout) {
            // Scaled case: the size is multiplied by the popup size factor, and the font scale
            // becomes app fontScale / ui factor × popup factor. For example, 1.2 / 1.2 × 0.8 =
            // 0.8.
            val stageD = if (!stageScaled) {
                appDensity
            } else {
                val sizeScale = LocalPopupSizeScaleFactor.current
                val fs = LocalUiFontScaleFactor.current
                val fm = LocalPopupFontScaleFactor.current
                val guestFs = appDensity.fontScale / fs * fm
                Density(appDensity.density * sizeScale, guestFs)
            }
            CompositionLocalProvider(
                LocalDensity             provides stageD,
                LocalTvImeWatcher        provides tvImeWatcher,
                LocalTvImeMetrics        provides tvImeMetrics,
                LocalSettingsPanel       provides null
            ) {
                // Stage layout fills the whole window, with no top band, no keyboard cap and no
                // PopupFontTheme.
                Box(Modifier.fillMaxSize().then(settle)) {
                    content()
                }
            }
        } else {
            // Density shrinks dp sizes by 0.7, while fontScale / 0.7 keeps sp text at the same
            // pixel size. For example, 2.0 × 0.7 = 1.4 and 1.4 × (1 / 0.7) = 2.0. Text size is
            // then governed by PopupFontTheme(fontScale).
            val scaleFactor = 0.7f
            val popupDensity = Density(
                density = density.density * scaleFactor,
                fontScale = density.fontScale / scaleFactor
            )

            Box(Modifier.fillMaxSize()) {
                // A band starting topInsetPx down and maxPopupHeight tall; centring the content
                // inside it keeps the popup above the keyboard.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .offset { IntOffset(x = 0, y = topInsetPx) }
                        .height(maxPopupHeight),
                    contentAlignment = Alignment.Center
                ) {
                    // The content sees a null settings panel and the same watcher and metrics used
                    // for the height cap.
                    CompositionLocalProvider(
                        LocalDensity              provides popupDensity,
                        LocalTvImeWatcher         provides tvImeWatcher,
                        LocalTvImeMetrics         provides tvImeMetrics,
                        LocalSettingsPanel        provides null
                    ) {
                        PopupFontTheme(fontScale) {
                            Box(Modifier.fillMaxSize().then(settle), contentAlignment = Alignment.Center) {
                                content()
                            }
                        }
                    }
                }
            }
        }
    }
}
