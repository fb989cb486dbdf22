package tv.own.owntv.core.repository

import java.io.ByteArrayInputStream
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import tv.own.owntv.core.database.entity.EpgChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.epg.FeedDedupe

/**
 * The line handler of a guide download: copies the feed to [out] as it arrives and parses each
 * `<channel>` and `<programme>` element once its last line is in, through [parseXmltvStream].
 */
internal class EpgRefreshLines(
    private val out: FileOutputStream,
    private val needed: Set<String>?,
    private val channels: LinkedHashMap<String, EpgChannelEntity>,
    private val storeId: Long,
    private val pastCutoffFor: (String) -> Long,
    private val to: Long,
    private val feedDedupe: FeedDedupe,
    private val channelsWithProgrammes: HashSet<String>,
    private val hashTracker: ProgrammeHashTracker,
    private val buffer: ArrayList<EpgProgrammeEntity>,
    private val inserted: Ref.IntRef,
    private val updated: Ref.IntRef,
    private val skipped: Ref.IntRef,
    private val processedCount: Ref.IntRef,
    private val chunkSize: Int,
    private val writtenCount: Ref.IntRef,
    private val onProgress: (channels: Int, processed: Int) -> Unit,
    private val repository: EpgRepository,
    private val writeMs: Ref.LongRef,
) : suspend (String) -> Unit {
    private val pending = StringBuilder()

    override suspend fun invoke(line: String) {
        pending.append(line).append('\n')
        while (true) {
            val start = elementStart() ?: break
            // Text between elements (the prolog, <tv>, </tv>) is copied as it is.
            write(pending.substring(0, start))
            pending.delete(0, start)
            val end = elementEnd() ?: return
            val element = pending.substring(0, end)
            pending.delete(0, end)
            // The element is copied to [out] by the parse's tee.
            repository.parseXmltvStream(
                ByteArrayInputStream(element.toByteArray()), out, needed, channels, storeId, pastCutoffFor, to,
                feedDedupe, channelsWithProgrammes, hashTracker, buffer, inserted, updated, skipped, processedCount,
                chunkSize, writtenCount, onProgress, writeMs,
            )
        }
        write(pending.toString())
        pending.setLength(0)
    }

    private fun write(text: String) {
        if (text.isNotEmpty()) out.write(text.toByteArray())
    }

    /** Where the first `<channel` or `<programme` tag of [pending] starts. */
    private fun elementStart(): Int? = STARTS.mapNotNull { it.find(pending)?.range?.first }.minOrNull()

    /** The end of the element [pending] starts with, null while its closing tag has not arrived. */
    private fun elementEnd(): Int? {
        val tag = TAGS.first { pending.startsWith("<$it") }
        val open = pending.indexOf(">").takeIf { it >= 0 } ?: return null
        if (pending[open - 1] == '/') return open + 1
        val close = pending.indexOf("</$tag>", open)
        return if (close < 0) null else close + tag.length + 3
    }

    private companion object {
        val TAGS = listOf("channel", "programme")
        val STARTS = TAGS.map { Regex("<$it[\\s/>]") }
    }
}
