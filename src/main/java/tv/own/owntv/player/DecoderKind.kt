package tv.own.owntv.player

enum class DecoderKind {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    HARDWARE,

    SOFTWARE,

    /** A decoder chosen by name. */
    NAMED,
}
