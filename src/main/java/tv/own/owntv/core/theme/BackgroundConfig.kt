package tv.own.owntv.core.theme

/** The root background as the settings describe it. Dim and blur are percentages. */
data class BackgroundConfig(
    val style: BackgroundStyle = BackgroundStyle.STAGE,
    val imagePath: String = "",
    val look: PictureLook = PictureLook.SOFT,
    val dimPct: Int = look.dimPct,
    val blurPct: Int = look.blurPct,
    val accentLight: Boolean = false,
) {
    /** A picture is shown only when the style asks for one and a file has been chosen. */
    val showsPicture: Boolean
        get() = style == BackgroundStyle.PICTURE && imagePath.isNotBlank()
}
