package tv.own.owntv.core.sports

/**
 * Automatic rebuild choice: every 1, 2, 4 or 8 hours, on app start, or
 * manual only.
 */
enum class AutoRebuild { H1, H2, H4, H8, APP_START, MANUAL }
