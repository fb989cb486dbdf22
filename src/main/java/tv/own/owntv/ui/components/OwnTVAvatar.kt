package tv.own.owntv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import java.io.File
import tv.own.owntv.ui.theme.StageColors

/** One colour for each bundled avatar, far apart on the wheel so two profiles never look alike. */
private val AvatarColors = listOf(
    Color(0xFF2FC79B), Color(0xFFFF8A5B), Color(0xFF5B8CFF), Color(0xFFFFC94D), Color(0xFFC46BFF),
    Color(0xFF4DD4E8), Color(0xFFFF5C8A), Color(0xFF8BD45B), Color(0xFFB08A5B), Color(0xFF9AA5B1),
)

/** The colour of bundled avatar [id], or null for an id outside the set. */
internal fun avatarColor(id: Int): Color? = AvatarColors.getOrNull(id)

/** The person glyph that stands for a profile without an avatar. */
@Composable
fun ProfileIcon(tint: Color, modifier: Modifier = Modifier) {
    OwnTVIcon(OwnTVIcon.PERSON, tint, modifier)
}

/**
 * A profile's avatar: the picture at [customPath] when one is set, else bundled avatar [id] (a disc
 * in its own colour), else the plain profile glyph.
 */
@Composable
fun OwnTVAvatar(id: Int, modifier: Modifier = Modifier, customPath: String? = null) {
    val color = avatarColor(id)
    when {
        !customPath.isNullOrBlank() -> AsyncImage(
            model = File(customPath),
            contentDescription = null,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        color != null -> Box(modifier.background(color, CircleShape))
        else -> Box(modifier.background(StageColors.ControlFill, CircleShape), contentAlignment = Alignment.Center) {
            ProfileIcon(StageColors.Muted, Modifier.fillMaxSize(0.6f))
        }
    }
}
