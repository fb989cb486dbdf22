package tv.own.owntv.core.nav

/** The app's top-level sections, in rail order. Names are stored in settings (hidden sections). */
enum class MainSection {
    HOME,
    LIVE_TV,
    EPG,
    MOVIES,
    SERIES,
    SPORTS,
    SEARCH,
    DOWNLOADS,
    MORE,
    SETTINGS,
}
