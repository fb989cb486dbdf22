// Stand-in for the subtitle service (another party's server) that the app's SubtitleRepository asks:
// sign-in, search by title / file hash / language, a download link with a daily quota, and the
// subtitle files themselves. Not the real service: it serves the SRT files in data/ listed in
// data/subtitles.tsv, knows the accounts it is started with, and lets sessions expire.
// Run alone: see README (Stand-in servers).
package standin.opensubtitles

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class OpenSubtitlesServer(
    port: Int,
    private val accounts: Map<String, String>,
    private val downloadsPerDay: Int = 5,
    private val sessionMs: Long = 3_600_000L,
    private val now: () -> Long = System::currentTimeMillis,
    private val dataDir: File = File("stubs/standin/opensubtitles/data"),
) {
    private class Entry(val fileId: Long, val title: String, val language: String, val release: String, val file: String, val hash: String)
    private class Session(val user: String, val expiresAt: Long)

    private val entries = File(dataDir, "subtitles.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
        val c = it.split('\t')
        Entry(c[0].toLong(), c[1], c[2], c[3], c[4], c.getOrElse(5) { "" })
    }
    private val sessions = mutableMapOf<String, Session>()
    private val used = mutableMapOf<String, Int>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/login") { ex -> answer(ex) { login(JSONObject(ex.requestBody.reader().readText())) } }
        createContext("/subtitles") { ex -> answer(ex) { search(query(ex)) } }
        createContext("/download") { ex -> answer(ex) { download(ex, JSONObject(ex.requestBody.reader().readText())) } }
        createContext("/files/") { ex -> file(ex) }
    }

    val port: Int get() = server.address.port

    fun start(): OpenSubtitlesServer = apply { server.start() }

    fun stop() = server.stop(0)

    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun answer(ex: HttpExchange, body: () -> JSONObject) {
        val (code, json) = try {
            // Any Api-Key that is not blank passes here, unlike the real service, which checks the
            // key and refuses unknown ones.
            if (ex.requestHeaders.getFirst("Api-Key").isNullOrBlank()) throw Refusal(403, "An API key is required")
            200 to body()
        } catch (r: Refusal) {
            r.code to JSONObject().put("message", r.message)
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun login(body: JSONObject): JSONObject {
        val user = body.optString("username")
        if (accounts[user] == null || accounts[user] != body.optString("password")) throw Refusal(401, "Wrong username or password")
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(user, now() + sessionMs)
        return JSONObject().put("token", token).put("remaining", downloadsPerDay - (used[user] ?: 0))
    }

    /** Words of the query must all be in the title; a matching hash ranks first. */
    private fun search(q: Map<String, String>): JSONObject {
        val words = q["query"].orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        val languages = q["languages"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        val hash = q["moviehash"].orEmpty()
        val found = entries.filter { e ->
            (words.isNotEmpty() || hash.isNotEmpty()) &&
                words.all { it in e.title.lowercase() } &&
                (languages.isEmpty() || e.language in languages)
        }.sortedByDescending { hash.isNotEmpty() && it.hash == hash }
        return JSONObject().put("data", JSONArray(found.map {
            JSONObject().put("file_id", it.fileId).put("language", it.language).put("release", it.release)
                .put("file_name", it.file).put("hash_match", hash.isNotEmpty() && it.hash == hash)
        }))
    }

    private fun download(ex: HttpExchange, body: JSONObject): JSONObject {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = sessions[token]?.takeIf { it.expiresAt > now() } ?: throw Refusal(401, "Session expired")
        val entry = entries.firstOrNull { it.fileId == body.optLong("file_id") } ?: throw Refusal(404, "No such file")
        val count = used[session.user] ?: 0
        // The count per user is only cleared when the server restarts, even though reset_time says
        // 00:00 UTC. The real service resets the quota each day.
        if (count >= downloadsPerDay) throw Refusal(406, "Daily download limit reached")
        used[session.user] = count + 1
        return JSONObject().put("link", "http://127.0.0.1:$port/files/${entry.file}")
            .put("file_name", entry.file)
            .put("remaining", downloadsPerDay - count - 1)
            .put("reset_time", "00:00 UTC")
    }

    private fun file(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/files/")
        val file = entries.firstOrNull { it.file == name }?.let { File(dataDir, it.file) }
        val bytes = file?.readBytes()
        ex.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { if (bytes != null) it.write(bytes) }
    }
}

/** Arguments: port, then user:password pairs. */
fun main(args: Array<String>) {
    val accounts = args.drop(1).associate { it.substringBefore(':') to it.substringAfter(':') }
    val server = OpenSubtitlesServer(args.firstOrNull()?.toInt() ?: 8095, accounts.ifEmpty { mapOf("viewer" to "secret") }).start()
    println("Subtitle service stand-in on http://127.0.0.1:${server.port}/")
}
