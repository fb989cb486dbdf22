/*
 * Enumerates the three content kinds a ContinueTarget's kind field can hold.
 */
package tv.own.owntv.features.home

enum class ContinueKind { LIVE, MOVIE, EPISODE }
