package tv.own.owntv.core.recording

import java.io.ByteArrayInputStream
import java.net.URI
import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * A DASH manifest (MPD) as the recorder reads it: whether it is live ([dynamic]), when the numbering of its segments
 * began, how often it changes, whether its content is DRM-protected, and its Representations, their addresses resolved
 * against the manifest's URL.
 */
internal class DashManifest(
    val dynamic: Boolean,
    private val availabilityStartMs: Long,
    val updatePeriodMs: Long?,
    private val durationMs: Long?,
    val protected: Boolean,
    private val representations: List<DashRepresentation>,
) {
    /** The best muxed Representation when there is one, else the best video and the best audio (by bandwidth). */
    fun selection(): DashTrackSelection {
        fun best(kind: DashTrackKind) = representations.filter { it.kind == kind }.maxByOrNull { it.bandwidth }
        val combined = best(DashTrackKind.MUXED)
        return DashTrackSelection(
            best(DashTrackKind.VIDEO).takeIf { combined == null },
            best(DashTrackKind.AUDIO).takeIf { combined == null },
            combined,
        )
    }

    /**
     * The segments of [rep] listed at [nowMs]. A live numbered template lists the segments completed since [sinceMs],
     * or only the newest one when [sinceMs] is null.
     */
    fun segmentsAt(rep: DashRepresentation, sinceMs: Long?, nowMs: Long): SegmentListSpec = when (val s = rep.segments) {
        is DashSegments.Single -> SegmentListSpec(listOf(s.url), null, durationMs)
        is DashSegments.Explicit -> SegmentListSpec(s.segments.map { it.url }, rep.initialization, s.segments.sumOf { it.durationMs })
        is DashSegments.Numbered -> {
            val numbers = if (dynamic) {
                fun newest(at: Long) = s.startNumber + Math.floorDiv(at - availabilityStartMs, s.durationMs) - 1
                maxOf(if (sinceMs == null) newest(nowMs) else newest(sinceMs) + 1, s.startNumber)..newest(nowMs)
            } else {
                s.startNumber until s.startNumber + ((durationMs ?: 0L) + s.durationMs - 1) / s.durationMs
            }
            SegmentListSpec(numbers.map { fill(s.mediaTemplate, it, 0L) }, rep.initialization, numbers.count() * s.durationMs)
        }
    }

    companion object {
        /** True when [url] or the answer's [contentType] names a DASH manifest. */
        fun isDash(url: String, contentType: String?): Boolean =
            contentType.orEmpty().contains("dash+xml", ignoreCase = true) || url.substringBefore('?').endsWith(".mpd", ignoreCase = true)

        fun parse(text: String, manifestUrl: String): DashManifest {
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray()))
            val mpd = doc.documentElement
            val period = mpd.child("Period")
            val base = period?.let { baseOf(it, baseOf(mpd, manifestUrl)) } ?: manifestUrl
            val reps = period?.children("AdaptationSet").orEmpty().flatMap { set ->
                val setBase = baseOf(set, base)
                set.children("Representation").map { representation(set, it, baseOf(it, setBase)) }
            }
            return DashManifest(
                dynamic = mpd.attr("type") == "dynamic",
                availabilityStartMs = (mpd.attr("availabilityStartTime")?.let(::instantMs) ?: 0L) +
                    (period?.attr("start")?.let(::durationMs) ?: 0L),
                updatePeriodMs = mpd.attr("minimumUpdatePeriod")?.let(::durationMs),
                durationMs = mpd.attr("mediaPresentationDuration")?.let(::durationMs),
                protected = doc.getElementsByTagNameNS("*", "ContentProtection").length > 0,
                representations = reps,
            )
        }

        private fun representation(set: Element, rep: Element, base: String): DashRepresentation {
            val id = rep.attr("id").orEmpty()
            val bandwidth = rep.attr("bandwidth")?.toLongOrNull() ?: 0L
            val codecs = rep.attr("codecs") ?: set.attr("codecs").orEmpty()
            val kind = when {
                codecs.contains(',') -> DashTrackKind.MUXED
                else -> when (set.attr("contentType") ?: (rep.attr("mimeType") ?: set.attr("mimeType")).orEmpty().substringBefore('/')) {
                    "video" -> DashTrackKind.VIDEO
                    "audio" -> DashTrackKind.AUDIO
                    else -> DashTrackKind.UNKNOWN
                }
            }
            fun url(template: String) = URI(base).resolve(
                template.replace("\$RepresentationID\$", id).replace("\$Bandwidth\$", bandwidth.toString()),
            ).toString()
            val template = rep.child("SegmentTemplate") ?: set.child("SegmentTemplate")
            val list = rep.child("SegmentList") ?: set.child("SegmentList")
            val scale = (template ?: list)?.attr("timescale")?.toLongOrNull() ?: 1L
            val segments = when {
                template != null -> {
                    val media = url(template.attr("media").orEmpty())
                    val startNumber = template.attr("startNumber")?.toLongOrNull() ?: 1L
                    val timeline = template.child("SegmentTimeline")
                    if (timeline == null) {
                        DashSegments.Numbered(media, startNumber, ((template.attr("duration")?.toLongOrNull() ?: 0L) * 1000 / scale).coerceAtLeast(1L))
                    } else {
                        var time = 0L
                        var number = startNumber
                        DashSegments.Explicit(timeline.children("S").flatMap { s ->
                            s.attr("t")?.toLongOrNull()?.let { time = it }
                            val d = s.attr("d")?.toLongOrNull() ?: 0L
                            List(1 + (s.attr("r")?.toIntOrNull() ?: 0).coerceAtLeast(0)) {
                                DashSegment(fill(media, number++, time), d * 1000 / scale).also { time += d }
                            }
                        })
                    }
                }
                list != null -> {
                    val d = (list.attr("duration")?.toLongOrNull() ?: 0L) * 1000 / scale
                    DashSegments.Explicit(list.children("SegmentURL").map { DashSegment(url(it.attr("media").orEmpty()), d) })
                }
                else -> DashSegments.Single(base)
            }
            val init = template?.attr("initialization") ?: list?.child("Initialization")?.attr("sourceURL")
            return DashRepresentation(id, kind, bandwidth, segments, init?.let(::url))
        }

        /** [template] with its `$Number$` and `$Time$` (with an optional `%0Nd` width) filled in. */
        private fun fill(template: String, number: Long, time: Long): String =
            Regex("\\$(Number|Time)(%0(\\d+)d)?\\$").replace(template) { m ->
                val value = (if (m.groupValues[1] == "Number") number else time).toString()
                value.padStart(m.groupValues[3].toIntOrNull() ?: 0, '0')
            }

        private fun baseOf(e: Element, parent: String): String =
            e.child("BaseURL")?.textContent?.trim()?.takeIf { it.isNotEmpty() }?.let { URI(parent).resolve(it).toString() } ?: parent

        private fun durationMs(iso: String): Long? = runCatching { Duration.parse(iso).toMillis() }.getOrNull()

        private fun instantMs(text: String): Long? = runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()

        private fun Element.children(name: String): List<Element> =
            (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { (it.localName ?: it.tagName) == name }

        private fun Element.child(name: String): Element? = children(name).firstOrNull()

        private fun Element.attr(name: String): String? = getAttribute(name).takeIf { it.isNotEmpty() }
    }
}
