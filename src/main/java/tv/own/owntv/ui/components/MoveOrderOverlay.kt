package tv.own.owntv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.settings.SettingsViewModel
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

@Composable
fun MoveOrderOverlay(
    title: String,
    itemNames: List<String>,
    activeIndex: Int,
    onMove: (Int, Int) -> Unit,
    onCommit: () -> Unit,
    onCancel: () -> Unit
) {
    // Rows are focusable and scroll into view so DPAD beyond the visible area works.
    val settingsVm: SettingsViewModel = koinViewModel()
    val chNavEnabled by settingsVm.chNavEnabled.collectAsStateWithLifecycle()
    val chNavUpSkip by settingsVm.chNavUpSkip.collectAsStateWithLifecycle()
    val chNavDownSkip by settingsVm.chNavDownSkip.collectAsStateWithLifecycle()
    // With an empty list lastIndex is -1, so the upper bound is raised to 0 to keep the range
    // valid.
    val start = remember { activeIndex.coerceIn(0, (itemNames.lastIndex).coerceAtLeast(0)) }
    val picked = remember { mutableStateOf<Int?>(start) }
    val focusPos = remember { mutableIntStateOf(start) }
    val focusTick = remember { mutableIntStateOf(0) }
    val listFocused = remember { mutableStateOf(false) }
    val rowFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Keyed on the tick rather than focusPos, so every goTo reruns this even when the clamped
    // target is unchanged.
    LaunchedEffect(focusTick.intValue) {
        // On the first run the list may not be laid out yet, so this waits briefly before reading
        // layoutInfo; runs started by goTo skip the wait.
        if (focusTick.intValue == 0) delay(60)
        val info = listState.layoutInfo
        val tgt = info.visibleItemsInfo.firstOrNull { it.index == focusPos.intValue }
        val inView = tgt != null &&
            tgt.offset >= info.viewportStartOffset &&
            tgt.offset + tgt.size <= info.viewportEndOffset
        // Scrolls only when the target row is not fully inside the viewport, leaving two rows
        // above it: focusPos 10 scrolls to item 8, while rows 0 to 2 scroll to 0.
        if (!inView) listState.scrollToItem((focusPos.intValue - 2).coerceAtLeast(0))
        // Waits one frame so the scrolled-in row is composed and holds rowFocus before focus is
        // requested.
        androidx.compose.runtime.withFrameNanos { }
        // requestFocus throws if no row currently holds rowFocus, so a failed request is ignored.
        runCatching { rowFocus.requestFocus() }
    }

    // Clamps the target row, carries the picked item along and moves focus there.
    fun goTo(pos: Int) {
        if (itemNames.isEmpty()) return
        val to = pos.coerceIn(0, itemNames.lastIndex)
        // onMove fires only when the clamped target differs, so pressing past either end reports
        // no move.
        picked.value?.let { p -> if (p != to) { onMove(p, to); picked.value = to } }
        focusPos.intValue = to
        focusTick.intValue++
    }

	    // Channel paging moves the picked item through goTo, reading the picked index before the
	    // focused one.
	    StagePopup(
	        onDismiss = onCancel,
	        title = title,
	        body = stringResource(R.string.sports_move_instructions),
	        width = 760.mpx,
        scroll = false,
        buttons = {
            StageButton(
                label = stringResource(R.string.common_cancel),
                height = 56.mpx,
                fontSize = 19,
                onClick = onCancel
            )
            StageButton(
                label = stringResource(R.string.common_save),
                primary = true,
                height = 56.mpx,
                fontSize = 19,
                onClick = onCommit
            )
        },
        modifier = Modifier.chNavPaging(
            chNavEnabled = chNavEnabled,
            upSkip = chNavUpSkip,
            downSkip = chNavDownSkip,
            canStep = { true },
            lastIndex = { itemNames.lastIndex },
            currentIndex = { picked.value ?: focusPos.intValue },
            onIndex = ::goTo
        ).onPreviewKeyEvent { e ->
            val p = picked.value
            // DPAD is taken over only while an item is picked and focus is inside the list.
            if (p == null || !listFocused.value) return@onPreviewKeyEvent false
            if (e.type == KeyEventType.KeyDown) when (e.key) {
                // Carry the picked item one row up or down
                Key.DirectionUp -> { goTo(p - 1); true }
                Key.DirectionDown -> { goTo(p + 1); true }
                else -> false
            } else false
        }
    ) {
        // Bounded flexible list (weight in the StagePopup column) so the dialog
        // wraps its rows and scrolls beyond, staying focusable/DPAD-navigable.
        val accent = stageAccent.accent
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false).fillMaxWidth().padding(top = 18.mpx)
                .onFocusChanged { listFocused.value = it.hasFocus },
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.mpx)
        ) {
	            itemsIndexed(itemNames) { i, name ->
					val on = picked.value == i
					StageButton(
						label = name,
						primary = on,
						focusedBorderColor = accent,
						enabled = on,
						height = 50.mpx,
						fontSize = 19,
						modifier = Modifier.fillMaxWidth()
							.then(if (i == focusPos.intValue) Modifier.focusRequester(rowFocus) else Modifier)
							.then(if (on) Modifier.onPreviewKeyEvent { e ->
								if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
								when (e.key) {
									// Back or center drops the pick, which stops the list handler
									// from carrying rows.
									Key.Back, Key.DirectionCenter -> { picked.value = null; true }
									else -> false
								}
							} else Modifier),
						onClick = { if (!on) focusPos.intValue = i }
					)
				}
        }
    }
}
