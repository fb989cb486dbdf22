package tv.own.owntv.features.settings

import androidx.compose.ui.graphics.Color

// A named color and the action that selects it.
class ColorChoice(val color: Color, val label: String, val pick: () -> Unit)
