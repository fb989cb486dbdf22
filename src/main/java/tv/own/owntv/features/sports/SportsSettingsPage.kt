package tv.own.owntv.features.sports

/** The sports settings take over the screen, one page per job. */
internal enum class SportsSettingsPage { MAIN, LEAGUES, TEAMS, ALERTS, LANGUAGES, COUNTRIES, PLAYLISTS, REMEMBERED, ABOUT }
