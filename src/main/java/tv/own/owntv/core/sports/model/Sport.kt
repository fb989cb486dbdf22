/*
 * Lists the supported sports, each with a fixed path segment such as "rugby-league".
 */
package tv.own.owntv.core.sports.model

enum class Sport(val path: String) {
    SOCCER("soccer"),
    BASKETBALL("basketball"),
    TENNIS("tennis"),
    CRICKET("cricket"),
    RACING("racing"),
    HOCKEY("hockey"),
    FOOTBALL("football"),
    MMA("mma"),
    BASEBALL("baseball"),
    GOLF("golf"),
    RUGBY("rugby"),
    RUGBY_LEAGUE("rugby-league"),
    AUSSIE_RULES("australian-football"),
    VOLLEYBALL("volleyball"),
    LACROSSE("lacrosse");

    companion object {
        /**
         * Runs an exact, case-sensitive search over all entries, so "Soccer" or an unknown path
         * returns null.
         */
        fun ofPath(path: String): Sport? = entries.find { it.path == path }
    }
}
