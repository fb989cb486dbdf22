package tv.own.owntv.core.theme

/** The typography block of the settings: sizes in percent and the chosen families. */
data class FontCustomization(
    val sizePercent: Int = UiFontScale.DEFAULT,
    val popupFontSizePercent: Int = PopupFontScale.DEFAULT,
    val popupSizePercent: Int = PopupSizeScale.DEFAULT,
    val mainFamily: AppFontFamily = AppFontFamily.PLUS_JAKARTA_SANS,
    val popupFamily: AppFontFamily = AppFontFamily.PLUS_JAKARTA_SANS,
)
