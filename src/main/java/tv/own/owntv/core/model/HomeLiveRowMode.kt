package tv.own.owntv.core.model

/** How the Home "Live" row is laid out. [CARDS] uses the tall poster cards; [ON_NOW]
 *  uses the compact now-playing cards. */
enum class HomeLiveRowMode {
    CARDS,
    ON_NOW;

    /**
     * With only two modes, toggling twice always returns the starting mode.
     */
    fun toggled(): HomeLiveRowMode = if (this == CARDS) ON_NOW else CARDS
}
