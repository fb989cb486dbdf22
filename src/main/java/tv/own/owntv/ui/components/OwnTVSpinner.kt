package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageAccent

/** The busy indicator, [size] in mpx, in the accent. */
@Composable
fun OwnTVSpinner(size: Int, modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier.size(size.mpx), color = stageAccent.accent, strokeWidth = (size / 9f).mpx)
}

/** A channel's logo fitted on a tile of [containerColor]; no logo leaves the plain tile. */
@Composable
fun ChannelLogoTile(
    logoUrl: String?,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Transparent,
    /** Shown in place of the logo when the channel has none. */
    content: @Composable () -> Unit = {},
) {
    Box(modifier.background(containerColor), contentAlignment = Alignment.Center) {
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(model = logoUrl, contentDescription = null, modifier = Modifier.fillMaxSize().padding(6.mpx), contentScale = ContentScale.Fit)
        } else {
            content()
        }
    }
}
