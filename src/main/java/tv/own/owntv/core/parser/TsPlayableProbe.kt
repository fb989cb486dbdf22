package tv.own.owntv.core.parser

import java.io.InputStream

/** MPEG-TS packets start with the sync byte 'G' (0x47). */
internal class TsPlayableProbe {
    /**
     * Only one byte is read; end of stream (-1) gives false.
     */
    suspend operator fun invoke(input: InputStream): Boolean = input.read() == 'G'.code
}
