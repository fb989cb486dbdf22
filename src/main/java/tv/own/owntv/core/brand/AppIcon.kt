package tv.own.owntv.core.brand

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.own.owntv.core.R

/**
 * The launcher icon variants. Each one is an activity-alias in the manifest ([aliasName]); exactly
 * one alias is enabled at a time (see [AppIconSwitcher]).
 */
enum class AppIcon(
    /** Simple class name of the activity-alias, relative to the package. */
    val aliasName: String,
    @StringRes val label: Int,
    @DrawableRes val mark: Int,
    @DrawableRes val markSmall: Int,
    /** The icon's own accent (ARGB), used for the play triangle when the brand-accent preference is off. */
    val accent: Long,
) {
    PETROL("LauncherPetrol", R.string.app_icon_petrol, R.drawable.owntv_mark_petrol, R.drawable.owntv_mark_small_petrol, 0xFF005F6AL),
    SUNFLOWER("LauncherSunflower", R.string.app_icon_sunflower, R.drawable.owntv_mark_sunflower, R.drawable.owntv_mark_small_sunflower, 0xFFFFC512L),
    COBALT("LauncherCobalt", R.string.app_icon_cobalt, R.drawable.owntv_mark_cobalt, R.drawable.owntv_mark_small_cobalt, 0xFF0047ABL),
    TOMATO("LauncherTomato", R.string.app_icon_tomato, R.drawable.owntv_mark_tomato, R.drawable.owntv_mark_small_tomato, 0xFFFF6347L),
    BOARD("LauncherBoard", R.string.app_icon_board, R.drawable.owntv_mark_board, R.drawable.owntv_mark_small_board, 0xFF2F3A45L),
    EGGSHELL("LauncherEggshell", R.string.app_icon_eggshell, R.drawable.owntv_mark_eggshell, R.drawable.owntv_mark_small_eggshell, 0xFFF0EAD6L),
    OLIVE("LauncherOlive", R.string.app_icon_olive, R.drawable.owntv_mark_olive, R.drawable.owntv_mark_small_olive, 0xFF708238L),
    OLIVE_CREAM("LauncherOliveCream", R.string.app_icon_olive_cream, R.drawable.owntv_mark_olive_cream, R.drawable.owntv_mark_small_olive_cream, 0xFFC9C08AL),
    PIXEL("LauncherPixel", R.string.app_icon_pixel, R.drawable.owntv_mark_pixel, R.drawable.owntv_mark_small_pixel, 0xFF4285F4L);

    /** Card marks carry a play triangle that can be tinted; the full-size pixel mark is drawn as dots instead. */
    fun isCard(small: Boolean): Boolean = this != PIXEL || small

    companion object {
        /** The alias the manifest enables. */
        val DEFAULT = PETROL
    }
}
