/*
 * Lists the three kinds of ranking a group can hold.
 */
package tv.own.owntv.core.sports.model

enum class RankingKind { DRIVERS, CONSTRUCTORS, PLAYERS }
