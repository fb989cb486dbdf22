package tv.own.owntv.core.theme

/**
 * Treatment preset for a background picture: the dim and blur used when the user has set none.
 */
enum class PictureLook(val dimPct: Int, val blurPct: Int) {
    SHARP(20, 0),
    SOFT(40, 30),
    DARK(70, 20),
}
