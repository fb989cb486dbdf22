package tv.own.owntv.player

/** Where an injected external subtitle came from. */
enum class ExternalSubtitleSource { LOCAL, OPENSUBTITLES }
