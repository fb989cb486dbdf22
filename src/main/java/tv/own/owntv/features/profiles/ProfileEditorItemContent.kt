/*
 * Adds one lazy-list item per avatar id. Clicking an item writes its id into the shared
 * MutableIntState, and every item reads that same state to pick its border, so the ring moves to
 * the new choice on recomposition.
 */
package tv.own.owntv.features.profiles

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import tv.own.owntv.ui.components.OwnTVAvatar
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx

// Avatar choices of the profile editor; the selected avatar gets an accent ring.
internal fun LazyListScope.avatarPickerItems(
    avatarIds: List<Int>,
    accent: Color,
    avatarIdState: MutableIntState
) {
    // Items have no keys, so a repeated id gives repeated items that ring together.
    items(avatarIds) { id ->
        StageSurface(
            { avatarIdState.intValue = id },
            44.mpx,
            Modifier.size(88.mpx),
            StageFocus.FX,
            if (id == avatarIdState.intValue) {
                // The 70 mpx avatar sits 9 mpx inside the 88 mpx ring.
                Modifier.border(3.mpx, accent, CircleShape)
            } else {
                Modifier
            },
            contentAlignment = Alignment.Center
        ) {
            OwnTVAvatar(id, Modifier.size(70.mpx))
        }
    }
}
