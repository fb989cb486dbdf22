package tv.own.owntv.features.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Positional arguments follow Text's order (text, modifier, color, fontSize); maxLines of
 * Int.MAX_VALUE never truncates.
 */
@Composable private fun PanelLabel(text: String, fontSize: TextUnit = 18.sp, color: androidx.compose.ui.graphics.Color = Color(0xFFEDF7F4), maxLines: Int = Int.MAX_VALUE, modifier: Modifier = Modifier) = Text(text, modifier, color, fontSize, maxLines = maxLines)
