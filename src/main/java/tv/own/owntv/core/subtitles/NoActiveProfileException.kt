/*
 * Marks a state failure by type alone, carrying no message or cause.
 */
package tv.own.owntv.core.subtitles

class NoActiveProfileException : IllegalStateException()
