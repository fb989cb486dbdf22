package tv.own.owntv.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** Where a glass card sits in the root, written by [GlassPositionNode] and read when the frost is drawn. */
class GlassPositionState {
    var bounds by mutableStateOf(Rect.Zero)
}
