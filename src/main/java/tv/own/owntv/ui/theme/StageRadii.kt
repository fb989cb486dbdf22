package tv.own.owntv.ui.theme

/**
 * The Stage surface-radius ramp. Shape language follows surface kind —
 * large surfaces get large radii, primitives small ones.
 */
object StageRadii {
    /**
     * Radii descend with surface size; Poster and SheetItem deliberately share 16.
     */
    val Sheet = 32.mpx
    val Menu = 28.mpx
    val Button = 22.mpx
    val Row = 20.mpx
    val Pill = 17.mpx
    val Poster = 16.mpx
    val SheetItem = 16.mpx
    val Tool = 15.mpx
    val MenuItem = 14.mpx
    val Plate = 12.mpx
    val Tag = 6.mpx
}
