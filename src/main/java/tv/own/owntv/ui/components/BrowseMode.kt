package tv.own.owntv.ui.components

/** The browsing mode. */
enum class BrowseMode {
    FOLDER,

    FILE,
}
