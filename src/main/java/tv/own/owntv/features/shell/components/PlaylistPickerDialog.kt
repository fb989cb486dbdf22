/*
 * Shows a playlist picker overlay: a full-screen scrim, a copy of the trigger pill drawn at its
 * measured position, and a right-aligned menu panel that traps focus. Channel counts for each
 * playlist are loaded in a produced state and formatted for the current locale. The active row
 * holds the one shared FocusRequester, and a one-shot effect focuses it. Choosing a row calls
 * onSelect and then onDismiss. The back key only dismisses.
 */
package tv.own.owntv.features.shell.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import java.text.NumberFormat
import org.koin.compose.koinInject
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.ui.stage.PlaylistMark
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageMenu
import tv.own.owntv.ui.stage.StageMenuHeader
import tv.own.owntv.ui.stage.StageMenuItem
import tv.own.owntv.ui.stage.StagePill
import tv.own.owntv.ui.stage.StagePlaylistMark
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx

/**
 * Stage reklist seçimi — sağa yaslı overlay menü; tam ekran karartma
 * `StageColors.Scrim`. Başlık + alt başlık, ardından "Tüm Reklistler" girdisi
 * ve reklist listesi (aktif satır seçili gösterilir). Pill konumu ölçüldüyse
 * pill kendi yerinde çizilir. Geri tuşu menüyü kapatır.
 *
 * Başlangıç odağı aktif girdidedir ([selectedFocus]); satır alt-metni =
 * `countForSourceOnce` kanal adedi.
 */
@Composable
fun StagePlaylistMenu(
    playlists: List<SourceEntity>,
    activeId: Long,
    pillLabel: String,
    pillBounds: Rect?,
    onSelect: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Her reklist için kanal adedi; sorgu başarısız olursa 0.
    val channelDao = koinInject<ChannelDao>()
    // Keyed on playlists, so counts are reloaded whenever a list that is not equal to the old one
    // arrives. Until the block sets a value the map is empty, so rows show no count at first. A
    // failing query affects only its own source.
    val counts by produceState<Map<Long, Int>>(emptyMap(), playlists) {
        // associate keeps the last pair for a repeated key, so two sources sharing an id end up
        // with a single count entry.
        value = playlists.associate { s ->
            s.id to runCatching { channelDao.countForSourceOnce(s.id) }.getOrDefault(0)
        }
    }
    // Digit-grouped channel count — locale-aware.
    val locale = LocalConfiguration.current.locales[0]
    // Remembered per locale, so the formatter is rebuilt only when the locale changes. For
    // example, 12345 is formatted as "12,345" under en-US and as "12.345" under tr-TR.
    val numFormat = remember(locale) { NumberFormat.getIntegerInstance(locale) }
    // Initial focus: active entry ("All Playlists" or the selected playlist).
    val selectedFocus = remember { FocusRequester() }
    // Runs once when the menu enters composition. runCatching absorbs the failure when no row
    // attached the requester, for example when activeId is positive but matches no playlist.
    LaunchedEffect(Unit) {
        runCatching { selectedFocus.requestFocus() }
    }

    // Active only while this composable is in composition, so the back key closes the menu instead
    // of leaving the screen.
    BackHandler(onBack = onDismiss)

    // Children draw in order, so the menu panel sits above the pill copy and both sit above the
    // scrim.
    Box(
        Modifier
            .fillMaxSize()
            .background(StageColors.Scrim),
    ) {
        // Pill trigger'ı tam yerinde; tıklama işlemsiz (picker zaten açık).
        // Yalnızca konum ölçüldüyse çizilir.
        if (pillBounds != null) {
            // Needed only to convert the pill width from pixels to dp, because offset below
            // already takes pixels.
            val density = LocalDensity.current
            StagePill(
                text = pillLabel,
                focused = false,
                onClick = {},
                modifier = Modifier
                    .offset {
                        // Pixel values are truncated rather than rounded, so a left edge of 120.7
                        // px lands at 120.
                        IntOffset(pillBounds.left.toInt(), pillBounds.top.toInt())
                    }
                    .width(with(density) { (pillBounds.right - pillBounds.left).toDp() }),
                icon = OwnTVIcon.LAYERS,
                trailingIcon = OwnTVIcon.CHEVRON_DOWN,
                active = true,
            )
        }
        // Sağa yaslı menü paneli; odak panelden dışarı çıkamaz.
        StageMenu(
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = 104.mpx, end = 100.mpx, bottom = 24.mpx)
                .width(520.mpx)
                .trapAllFocusExit()
                .focusGroup(),
        ) {
            // The header sits outside the scrolling column, so it stays visible while a long list
            // scrolls.
            StageMenuHeader(
                title = stringResource(R.string.content_playlist_picker_title),
                sub = stringResource(R.string.content_playlist_picker_subtitle),
            )
            val scroll = rememberScrollState()
            // With weight(1f, fill = false) the column shrinks to fit short lists but never grows
            // past the panel's remaining height, so long lists scroll inside the panel.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(scroll),
            ) {
                    // "Tüm Reklist" girdisi (reklist yoksa da görünür).
                    StageMenuItem(
                        text = stringResource(R.string.content_all_playlists),
                        selected = activeId <= 0,
                        onClick = {
                            onSelect(-1L)
                            onDismiss()
                        },
                        icon = OwnTVIcon.LAYERS,
                        modifier =
                            if (activeId <= 0) {
                                // Any activeId of 0 or below counts as "all", which includes the
                                // -1 this entry passes to onSelect.
                                Modifier.focusRequester(selectedFocus)
                            } else {
                                Modifier
                            },
                    )
                    // The mark is built from both the name and the list position, so the same name
                    // at a different index can get a different mark.
                    playlists.forEachIndexed { index, source ->
                        val sel = source.id == activeId
                        StageMenuItem(
                            text = source.name,
                            // Alt etiket = kanal adedi; aktif satırda gösterilmez.
                            subLabel = if (sel) {
                                null
                            } else {
                                // This is null before the counts arrive or when the id has no
                                // entry. A failed query shows "0", not a blank.
                                counts[source.id]?.let { numFormat.format(it) }
                            },
                            selected = sel,
                            onClick = {
                                onSelect(source.id)
                                onDismiss()
                            },
                            modifier =
                                 if (sel) {
                                     Modifier.focusRequester(selectedFocus)
                                 } else {
                                     Modifier
                                 },
                            leading = {
                                StagePlaylistMark(mark = PlaylistMark.of(source.name, index))
                            },
                        )
                    }
                }
            }
        }
}
