package tv.own.owntv.ui.components

/** Number of available profile avatars. */
object OwnTVAvatars {
    /**
     * Being const, this can be used in compile-time expressions.
     */
    const val COUNT = 10
}
