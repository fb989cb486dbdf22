package tv.own.owntv.core.sports

/**
 * Origin of a Watch screen option — also its display order on the page.
 *  - [GUIDE] — rows supplied by the guide.
 *  - [EVENT] — provider rows naming both teams.
 *  - [REMEMBERED] — other homes of the station the viewer remembered.
 *  - [LIKELY] — league/broadcaster coverage only.
 */
enum class WatchTier { GUIDE, EVENT, REMEMBERED, LIKELY }
