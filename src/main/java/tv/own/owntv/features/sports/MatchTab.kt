package tv.own.owntv.features.sports

/**
 * Private to this file; entries keep declaration order, TIMELINE first.
 */
private enum class MatchTab { TIMELINE, STATS, LINEUPS, TABLE, FORM, BROADCASTS }
