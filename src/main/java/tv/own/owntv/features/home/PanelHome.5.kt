package tv.own.owntv.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import tv.own.owntv.ui.theme.mpx

// Poster rail: a title label above a horizontal row of tiles.
@Composable
private fun PosterRail(
    title: String,
    tiles: List<HomeTile>,
    onSelect: (HomeTile) -> Unit,
    onFocus: (HomeTile) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.mpx),
        horizontalAlignment = Alignment.Start,
    ) {
        PanelLabel(title, fontSize = 21.sp)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(16.mpx),
        ) {
            // Each tile's key keeps item state and focus with that tile when the list changes; two
            // tiles sharing a key make LazyRow throw.
            items(tiles.size, key = { tiles[it].key }) { index ->
                PosterRailItem(tiles, index, onSelect, onFocus)
            }
        }
    }
}
