package tv.own.owntv.core.i18n

/** A horizontal move in reading order: START is left under LTR and right under RTL. */
enum class HorizontalDirection { START, END }
