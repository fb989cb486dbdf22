package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import tv.own.owntv.ui.components.enterFocus
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * A settings page: the [breadcrumb] trail, [title] and [subtitle] on top, the rows of [content] on
 * the left and the side card on the right (the focused row's help, or an editor a row opened).
 * Back closes an open editor first, then runs [onBack]. Focus lands on the rows as the page opens
 * (through [rowsFocus] when given), unless the page put it on a row itself. A
 * [panel] stands at the top of the side card, [actions] beside the title; rows that do not fit scroll unless not [scrollable].
 */
@Composable
internal fun StageFullPage(
    breadcrumb: List<String>,
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    rowsFocus: FocusRequester? = null,
    scrollState: ScrollState = rememberScrollState(),
    panel: (@Composable () -> Unit)? = null,
    scrollable: Boolean = true,
    listSelected: Boolean = true,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val side = remember { SettingsPanelState() }
    val rows = rowsFocus ?: remember { FocusRequester() }
    var holdsFocus by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { enterFocus(rows, { holdsFocus }) }
    BackHandler {
        val editor = side.editor
        if (editor != null) side.editor = null else onBack()
    }
    CompositionLocalProvider(LocalSettingsPanel provides side) {
        Column(modifier.fillMaxSize().onFocusChanged { holdsFocus = it.hasFocus }.padding(start = 110.mpx, end = 64.mpx, top = 48.mpx)) {
            if (breadcrumb.isNotEmpty()) {
                Text(breadcrumb.joinToString(" › ").uppercase(), color = StageColors.Dim, style = stageText(15, 800, 0.12.em), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.mpx)) {
                Text(title, Modifier.weight(1f), color = StageColors.Text, style = stageText(46, 800), maxLines = 1, overflow = TextOverflow.Ellipsis)
                actions?.invoke(this)
            }
            subtitle?.let { Text(it, color = StageColors.Muted, style = stageText(18, 500), maxLines = 1) }
            Row(Modifier.padding(top = 28.mpx).fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(40.mpx)) {
                Column(
                    Modifier
                        .weight(0.58f)
                        .fillMaxHeight()
                        .focusRequester(rows)
                        .focusGroup()
                        .let { if (scrollable) it.verticalScroll(scrollState) else it }
                        .padding(bottom = 48.mpx),
                    verticalArrangement = Arrangement.spacedBy(8.mpx),
                    content = content,
                )
                // While the rows are busy elsewhere (a row being moved), the side card steps back.
                Column(Modifier.weight(0.42f).alpha(if (listSelected) 1f else 0.5f).padding(bottom = 48.mpx).stageGlass(30.mpx).padding(30.mpx)) {
                    val editor = side.editor
                    when {
                        editor != null -> PanelEditorHost(editor)
                        else -> {
                            panel?.invoke()
                            side.help?.let { SettingHelpCard(it) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A page whose rows come under a bar of [tools]; [content] gets the modifier that gives it the rest
 * of the height, its items top-aligned unless [centered].
 */
@Composable
internal fun StageFullPage(
    breadcrumb: List<String>,
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    tools: @Composable RowScope.() -> Unit,
    content: @Composable (Modifier) -> Unit,
    scrollable: Boolean = true,
    centered: Boolean = true,
) = StageFullPage(breadcrumb, title, subtitle, onBack, modifier, scrollable = scrollable) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.mpx), horizontalArrangement = Arrangement.spacedBy(12.mpx), verticalAlignment = Alignment.CenterVertically, content = tools)
    val rest = if (scrollable) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().weight(1f)
    content(if (centered) rest.wrapContentHeight(Alignment.CenterVertically) else rest)
}

/** A group heading between settings rows, with the group's row [count] when given. */
@Composable
internal fun StageSettingsHeading(text: String, count: Int? = null, first: Boolean = false) {
    Text(
        (text + (count?.let { dotSeparator() + it } ?: "")).uppercase(),
        modifier = Modifier.padding(start = 8.mpx, top = if (first) 0.mpx else 28.mpx, bottom = 6.mpx),
        color = StageColors.Dim,
        style = stageText(15, 800, 0.12.em),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
