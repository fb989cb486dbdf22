/*
 * Runs the syncer's M3U parser over a stream and passes it the onEntry callback given at
 * construction.
 */
package tv.own.owntv.core.sync

import java.io.InputStream

import tv.own.owntv.core.parser.M3uEntry

internal class HeaderParser(
    private val syncer: M3uSyncer,
    private val onEntry: suspend (M3uEntry) -> Unit,
) {
    suspend operator fun invoke(stream: InputStream) = syncer.m3u.parse(stream, onEntry)
}
