// Stand-in for a provider's panel (another party's server): the `dns.php` list of the provider's
// Xtream servers that panel login offers, and the home dashboard's `api/home.php` rows of popular
// movies and series (for the app's panel key only). Not the real panel: it lists the servers and
// titles it is given (by default the provider stand-in on this machine), so both work without going out.
// Run alone: see README (Stand-ins).
package standin.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class PanelApiServer(
    port: Int,
    private val servers: List<Entry>,
    private val home: List<HomeTitle> = emptyList(),
    private val key: String = "YOUR_PANEL_KEY",
) {
    /** One row of the list: a disabled row is still listed, as a panel lists it, with `enabled` false. */
    class Entry(val name: String, val url: String, val userAgent: String? = null, val enabled: Boolean = true)

    /** One popular title of the home rows, with its TMDB id; [series] puts it in the series row. */
    class HomeTitle(val title: String, val tmdbId: Int, val poster: String?, val backdrop: String?, val series: Boolean = false)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> respond(ex) }
    }

    val port: Int get() = server.address.port

    /** The panel's root, as the app's panel address setting takes it. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): PanelApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun homeRow(titles: List<HomeTitle>) =
        JSONArray(titles.map { JSONObject().put("id", it.tmdbId).put("title", it.title).put("poster", it.poster ?: "").put("backdrop", it.backdrop ?: "") })

    private fun respond(ex: HttpExchange) {
        val (code, body) = when {
            ex.requestURI.path.endsWith("/api/home.php") ->
                if (ex.requestHeaders.getFirst("X-OwnTV-Key") != key) 401 to JSONObject().put("error", "bad key")
                else 200 to JSONObject().put("tmdb_enabled", home.isNotEmpty())
                    .put("movies", homeRow(home.filterNot { it.series })).put("series", homeRow(home.filter { it.series }))
            !ex.requestURI.path.endsWith("/dns.php") -> 404 to JSONObject().put("error", "not found")
            ex.requestMethod != "GET" -> 405 to JSONObject().put("error", "method not allowed")
            else -> 200 to JSONObject().put("dns", JSONArray(servers.mapIndexed { i, s ->
                JSONObject().put("id", (i + 1).toString()).put("name", s.name).put("url", s.url)
                    .put("enabled", s.enabled).apply { s.userAgent?.let { put("user_agent", it) } }
            }))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Args: port, then `Name=URL` for each server (default: the provider stand-in on port 8090). */
fun main(args: Array<String>) {
    val entries = args.drop(1).map { val (name, url) = it.split('=', limit = 2); PanelApiServer.Entry(name, url) }
        .ifEmpty { listOf(PanelApiServer.Entry("Stand-in provider", "http://127.0.0.1:8090")) }
    val server = PanelApiServer(args.firstOrNull()?.toInt() ?: 8094, entries).start()
    println("Panel stand-in on ${server.baseUrl}")
}
