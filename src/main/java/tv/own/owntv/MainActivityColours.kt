/*
 * Maps a launcher icon variant to its still starting-window theme style, one style per variant.
 * The `when` is used as a value and has no else branch, so adding a variant to AppIcon fails to
 * compile until it gets a branch here.
 */
package tv.own.owntv

import androidx.annotation.StyleRes
import tv.own.owntv.core.brand.AppIcon

/**
 * Still starting-window theme for the given launcher icon variant.
 */
@StyleRes
fun stillLaunchTheme(icon: AppIcon): Int =
  when (icon) {
    AppIcon.PETROL -> R.style.Theme_OwnTV_Starting_Petrol_Still
    AppIcon.SUNFLOWER -> R.style.Theme_OwnTV_Starting_Sunflower_Still
    AppIcon.COBALT -> R.style.Theme_OwnTV_Starting_Cobalt_Still
    AppIcon.TOMATO -> R.style.Theme_OwnTV_Starting_Tomato_Still
    AppIcon.BOARD -> R.style.Theme_OwnTV_Starting_Board_Still
    AppIcon.EGGSHELL -> R.style.Theme_OwnTV_Starting_Eggshell_Still
    AppIcon.OLIVE -> R.style.Theme_OwnTV_Starting_Olive_Still
    // The two-word enum name becomes OliveCream in the style name.
    AppIcon.OLIVE_CREAM -> R.style.Theme_OwnTV_Starting_OliveCream_Still
    AppIcon.PIXEL -> R.style.Theme_OwnTV_Starting_Pixel_Still
  }
