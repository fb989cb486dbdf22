/*
 * Turns playlist text into entries in a single pass. parse keeps the pending #EXTINF line and the
 * group, headers and Kodi properties read since it, and resets all of them at each #EXTINF. On the
 * next line that is not a directive, it hands that state to entry, with the line as the URL. entry
 * separates the attributes from the title and reads them through attributes and option.
 * Cancellation is checked before each line, and the #EXTM3U header is returned only after the last
 * line.
 */
package tv.own.owntv.core.parser

import java.io.BufferedReader
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import tv.own.owntv.core.drm.DrmConfig
import tv.own.owntv.core.player.ManifestType

/**
 * Streams an M3U/M3U8 playlist: each `#EXTINF` line with the option lines after it
 * (`#EXTVLCOPT`, `#EXTHTTP`, `#KODIPROP`, `#EXTGRP`) and its URL line becomes one [M3uEntry],
 * handed to the callback as soon as it is read, so a large playlist is never held whole.
 */
class M3uParser {
    /**
     * Suspends in onEntry for each entry, so reading waits for the consumer; the stream is never
     * closed here.
     */
    suspend fun parse(stream: InputStream, onEntry: suspend (M3uEntry) -> Unit): M3uHeader {
        var header = M3uHeader(null)
        var info: String? = null
        var group: String? = null
        val headers = LinkedHashMap<String, String>()
        val kodi = HashMap<String, String>()
        stream.bufferedReader(Charsets.UTF_8).forEachLineSafe { raw ->
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTM3U") -> {
                    val attrs = attributes(line.removePrefix("#EXTM3U"))
                    // A later #EXTM3U line replaces the header, and url-tvg wins over x-tvg-url.
                    header = M3uHeader(attrs["url-tvg"] ?: attrs["x-tvg-url"])
                }
                // Options that come before this line are discarded, so only those between #EXTINF
                // and its URL apply.
                line.startsWith("#EXTINF:") -> {
                    info = line
                    group = null
                    headers.clear()
                    kodi.clear()
                }
                // An empty value gives null, and a group-title attribute still takes precedence in
                // entry.
                line.startsWith("#EXTGRP:") -> group = line.substringAfter(':').trim().ifEmpty { null }
                line.startsWith("#EXTVLCOPT:") -> {
                    val (key, value) = option(line.substringAfter(':')) ?: return@forEachLineSafe
                    when (key.lowercase()) {
                        "http-user-agent" -> headers["User-Agent"] = value
                        "http-referrer", "http-referer" -> headers["Referer"] = value
                        "http-origin" -> headers["Origin"] = value
                        "http-cookie" -> headers["Cookie"] = value
                    }
                }
                // Malformed JSON is swallowed and leaves the headers unchanged.
                line.startsWith("#EXTHTTP:") -> runCatching {
                    val o = JSONObject(line.substringAfter(':'))
                    o.keys().forEach { headers[it] = o.optString(it) }
                }
                line.startsWith("#KODIPROP:") -> {
                    val (key, value) = option(line.substringAfter(':')) ?: return@forEachLineSafe
                    kodi[key.lowercase()] = value
                    if (key.equals("inputstream.adaptive.stream_headers", ignoreCase = true)) {
                        // For example, User-Agent=x&Referer=y adds two headers; pieces without '='
                        // are dropped, and no URL decoding is done.
                        value.split('&').mapNotNull { option(it) }.forEach { (k, v) -> headers[k] = v }
                    }
                }
                line.startsWith("#") -> Unit
                else -> {
                    // A URL with no pending #EXTINF is dropped, so a second URL after one #EXTINF
                    // is skipped.
                    val extinf = info ?: return@forEachLineSafe
                    info = null
                    // headers is copied because the same map is cleared at the next #EXTINF.
                    onEntry(entry(extinf, line, group, headers.toMap(), kodi))
                }
            }
        }
        return header
    }

    private fun entry(extinf: String, url: String, group: String?, headers: Map<String, String>, kodi: Map<String, String>): M3uEntry {
        // The title follows the first comma that is outside a quoted attribute value.
        val body = extinf.removePrefix("#EXTINF:")
        var quoted = false
        var comma = -1
        // For example, in the body -1 tvg-name="A, B",News the comma inside the quotes is skipped,
        // so the title is News.
        for (i in body.indices) {
            when (body[i]) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) { comma = i; break }
            }
        }
        val attrs = attributes(if (comma >= 0) body.substring(0, comma) else body)
        // With no comma or an empty title, the name falls back to tvg-name, and otherwise to the
        // empty string.
        val name = (if (comma >= 0) body.substring(comma + 1).trim() else "").ifEmpty { attrs["tvg-name"].orEmpty() }
        // DRM exists only when license_type is set; com.widevine.alpha yields the scheme widevine,
        // and a missing license key becomes an empty string.
        val license = kodi["inputstream.adaptive.license_key"]
        // license_type is `com.widevine.alpha`, `clearkey`, `com.microsoft.playready` or a bare scheme name.
        val drm = kodi["inputstream.adaptive.license_type"]?.lowercase()?.let { type ->
            val scheme = listOf("widevine", "playready", "clearkey").firstOrNull { it in type } ?: type
            DrmConfig(scheme, license.orEmpty())
        }
        // Blank text and non-numeric numbers become null; catchup-correction is multiplied by 60
        // and truncated, so 1.5 gives 90 and an invalid value gives 0.
        return M3uEntry(
            name = name,
            streamUrl = url,
            logo = attrs["tvg-logo"]?.ifBlank { null },
            groupTitle = (attrs["group-title"] ?: group)?.ifBlank { null },
            tvgId = attrs["tvg-id"]?.ifBlank { null },
            tvgChno = attrs["tvg-chno"]?.trim()?.toIntOrNull(),
            type = attrs["type"]?.lowercase(),
            tvgType = attrs["tvg-type"]?.lowercase(),
            catchup = attrs["catchup"]?.ifBlank { null },
            catchupSource = attrs["catchup-source"]?.ifBlank { null },
            catchupDays = (attrs["catchup-days"] ?: attrs["timeshift"])?.trim()?.toIntOrNull(),
            headers = headers,
            drm = drm,
            manifestType = ManifestType.parse(kodi["inputstream.adaptive.manifest_type"]),
            catchupCorrectionMin = attrs["catchup-correction"]?.trim()?.toDoubleOrNull()?.times(60)?.toInt() ?: 0,
        )
    }

    /** `key="value"` pairs (quotes optional), keys lower-cased. */
    private fun attributes(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        // Group 2 holds a quoted, possibly empty value and group 3 an unquoted one; a repeated key
        // keeps its last value.
        ATTRIBUTE.findAll(text).forEach { m ->
            out[m.groupValues[1].lowercase()] = m.groups[2]?.value ?: m.groupValues[3]
        }
        return out
    }

    private fun option(text: String): Pair<String, String>? {
        val eq = text.indexOf('=')
        // Returns null without '=' or with an empty key; the value keeps any later '=', so a=b=c
        // gives a and b=c.
        if (eq <= 0) return null
        return text.substring(0, eq).trim() to text.substring(eq + 1).trim()
    }

    private companion object {
        val ATTRIBUTE = Regex("""([A-Za-z0-9_-]+)=(?:"([^"]*)"|([^\s"]+))""")
    }
}

// Recorre las líneas del lector, respetando la cancelación de la corrutina.
private suspend fun BufferedReader.forEachLineSafe(action: suspend (String) -> Unit) {
    while (true) {
        coroutineContext.ensureActive()
        // The loop ends when readLine returns null at the end of the stream.
        val line = readLine() ?: break
        action(line)
    }
}
