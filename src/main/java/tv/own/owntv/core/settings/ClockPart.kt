package tv.own.owntv.core.settings

/** The clock overlay's color-able text lines. */
enum class ClockPart { TIME, DATE, WEATHER }
