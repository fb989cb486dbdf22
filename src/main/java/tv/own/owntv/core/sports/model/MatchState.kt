/*
 * Lifecycle states of a match; Match.isLive is true only for IN.
 */
package tv.own.owntv.core.sports.model

enum class MatchState { PRE, IN, POST, POSTPONED, CANCELLED }
