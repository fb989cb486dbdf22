package tv.own.owntv.features.customize

/** Visibility filter: all entries, only visible ones, or only hidden ones. */
enum class CustomizeVisibilityFilter {
    ALL,
    VISIBLE,
    HIDDEN,
    ;

    /**
     * ALL accepts an entry whether or not it is hidden.
     */
    fun accepts(hidden: Boolean): Boolean =
        when (this) {
            ALL -> true
            VISIBLE -> !hidden
            HIDDEN -> hidden
        }
}
