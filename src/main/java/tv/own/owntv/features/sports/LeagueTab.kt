/*
 * Names the three tabs of a league page: table, fixtures and results.
 */
package tv.own.owntv.features.sports

internal enum class LeagueTab { TABLE, FIXTURES, RESULTS }
