package tv.own.owntv.core.theme

/** Root background: the drawn stage, a user picture, or a plain fill. Stored by name. */
enum class BackgroundStyle { STAGE, PICTURE, PLAIN }
