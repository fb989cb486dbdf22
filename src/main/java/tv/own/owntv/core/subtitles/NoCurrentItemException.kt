/*
 * An IllegalStateException subtype without a message, told apart from others only by type.
 */
package tv.own.owntv.core.subtitles

class NoCurrentItemException : IllegalStateException()
