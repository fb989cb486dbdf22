/*
 * Walks an XMLTV stream with a pull parser. parse scans every start tag and hands channel and
 * programme elements to their readers, and each reader consumes its element's children through
 * forEachChild so the scan resumes after that element. Channels go to needChannel synchronously.
 * Each programme goes to the suspending onProgramme, which finishes before the next element is
 * read. Detail tags are gathered per programme and collapse to the shared EpgDetails.NONE when
 * none yielded a value.
 */
package tv.own.owntv.core.parser

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Streaming XMLTV reader: reports each `<channel>` and each `<programme>` as it is read, so a
 * whole guide is never held in memory. A programme with an unreadable start or stop, or without
 * a channel, is skipped. Channel ids in [only] (lowercased) restrict the programmes reported.
 */
object XmltvParser {
    suspend fun parse(
        input: InputStream,
        needChannel: (id: String, name: String?, icon: String?) -> Unit,
        onProgramme: suspend (channelId: String, startMs: Long, stopMs: Long, title: String?, desc: String?, details: EpgDetails) -> Unit,
        only: Set<String>? = null,
    ) {
        val parser = Xml.newPullParser()
        // With namespaces off, tag names are matched exactly as written in the file.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the parser work it out from the document itself.
        parser.setInput(input, null)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> readChannel(parser, needChannel)
                "programme" -> readProgramme(parser, only, onProgramme)
            }
        }
    }

    /**
     * Only the first non-empty display-name and the first icon src are kept. A channel without an
     * id is still read through but not reported.
     */
    private fun readChannel(parser: XmlPullParser, needChannel: (String, String?, String?) -> Unit) {
        val id = parser.getAttributeValue(null, "id")
        var name: String? = null
        var icon: String? = null
        forEachChild(parser) { tag ->
            when (tag) {
                "display-name" -> parser.nextText().trim().takeIf { name == null && it.isNotEmpty() }?.let { name = it }
                "icon" -> if (icon == null) icon = parser.getAttributeValue(null, "src")
            }
        }
        if (!id.isNullOrBlank()) needChannel(id, name, icon)
    }

    private suspend fun readProgramme(
        parser: XmlPullParser,
        only: Set<String>?,
        onProgramme: suspend (String, Long, Long, String?, String?, EpgDetails) -> Unit,
    ) {
        val channel = parser.getAttributeValue(null, "channel")
        val start = parseXmltvTime(parser.getAttributeValue(null, "start"))
        val stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var desc: String? = null
        val categories = ArrayList<String>()
        var year: Int? = null
        var rating: String? = null
        var lengthMin: Int? = null
        var episode: String? = null
        // All children are consumed before the checks below, even for a programme that is then
        // dropped, so the parser always ends on the programme's end tag.
        forEachChild(parser) { tag ->
            when (tag) {
                "title" -> parser.nextText().trim().let { if (title == null) title = it }
                "desc" -> parser.nextText().trim().let { if (desc == null) desc = it }
                "category" -> parser.nextText().trim().takeIf { it.isNotEmpty() }?.let(categories::add)
                "date" -> year = parser.nextText().trim().take(4).toIntOrNull()
                "length" -> {
                    val unit = parser.getAttributeValue(null, "units")
                    val v = parser.nextText().trim().toIntOrNull()
                    // Length is turned into minutes: hours 2 gives 120, and seconds 5400 gives 90.
                    // Seconds use integer division, so 59 gives 0. Any other or missing unit keeps
                    // the number as is.
                    lengthMin = when (unit) { "hours" -> v?.times(60); "seconds" -> v?.div(60); else -> v }
                }
                "episode-num" -> parser.nextText().trim().let { if (episode == null && it.isNotEmpty()) episode = it }
                "rating" -> forEachChild(parser) { if (it == "value" && rating == null) rating = parser.nextText().trim() }
            }
        }
        // A time of 0 or less from parseXmltvTime counts as unreadable here, and so does a stop
        // that is not after the start.
        if (channel.isNullOrBlank() || start <= 0L || stop <= start) return
        // The id is trimmed and lowercased for this match, so [only] must hold ids in that form;
        // onProgramme still gets the id as written.
        if (only != null && channel.trim().lowercase() !in only) return
        val details = if (categories.isEmpty() && year == null && rating == null && lengthMin == null && episode == null) {
            EpgDetails.NONE
        } else {
            // Categories are joined in document order; for example, News then Sport gives "News,
            // Sport".
            EpgDetails(categories.takeIf { it.isNotEmpty() }?.joinToString(", "), year, rating, lengthMin, episode)
        }
        onProgramme(channel, start, stop, title, desc, details)
    }

    /** Calls [block] at each direct child's start tag; a child that [block] leaves unread is skipped. */
    private inline fun forEachChild(parser: XmlPullParser, block: (String) -> Unit) {
        // This is the element's own depth at its start tag. Its matching end tag is back at the
        // same depth, which ends the loop.
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.depth == depth)) return
            // Only tags exactly one level below the element reach block.
            if (event == XmlPullParser.START_TAG && parser.depth == depth + 1) {
                block(parser.name)
                // nextText leaves the parser on the child's end tag. A child that block ignored is
                // still on its start tag and is skipped whole, nested elements included, so the
                // next event belongs to a sibling.
                if (parser.eventType == XmlPullParser.START_TAG) skip(parser)
            }
        }
    }

    private fun skip(parser: XmlPullParser) {
        // Called on a start tag; level counts open elements, so the loop stops after the matching
        // end tag, or at document end in a truncated file.
        var level = 1
        while (level > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> level++
                XmlPullParser.END_TAG -> level--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }
}
