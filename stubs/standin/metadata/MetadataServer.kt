// Stand-in for the metadata service (another party's server, shaped like TMDB v3) that posters, details, cast,
// season episodes, trailers and the trending list come from. Not the real service: it answers the routes the app
// calls from the small data set in titles.tsv beside it, checks the key (`api_key` query or `x-owntv-key`
// header), and serves a plain one-colour PNG for every image path. Run alone: see README (Stand-ins).
package standin.metadata

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class MetadataServer(port: Int, private val key: String, dataFile: File = File("stubs/standin/metadata/titles.tsv")) {
    /** One title of the data set. */
    class Title(
        val type: String, val id: Long, val title: String, val year: Int, val rating: Double,
        val genres: List<String>, val trendingRank: Int, val seasons: List<Int>, val trailer: String?,
        val cast: List<Pair<String, String>>, val overview: String, val originalLanguage: String,
    )

    val titles: List<Title> = dataFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val c = line.split('\t')
        Title(
            type = c[0], id = c[1].toLong(), title = c[2], year = c[3].toInt(), rating = c[4].toDouble(),
            genres = c[5].split(',').filter { it.isNotBlank() }, trendingRank = c[6].toInt(),
            seasons = c[7].split(',').mapNotNull { it.trim().toIntOrNull() }, trailer = c[8].ifBlank { null },
            cast = c[9].split(';').filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') },
            overview = c[10], originalLanguage = c[11],
        )
    }

    /** Trending results on one page. */
    private val pageSize = 4

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex -> runCatching { respond(ex) }.onFailure { send(ex, 500, JSONObject().put("status_message", "$it")) } }
    }

    val port: Int get() = server.address.port

    /** The service's root, as the app's metadata server URL setting takes it. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): MetadataServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // A panel's metadata route (`api/metadata.php?path=/3/…`) is answered as the path it names.
        val path = if (ex.requestURI.path.endsWith("/api/metadata.php")) query["path"].orEmpty() else ex.requestURI.path
        if (path.startsWith("/t/p/")) return image(ex, path)
        if (query["api_key"] != key && ex.requestHeaders.getFirst("x-owntv-key") != key) {
            return send(ex, 401, JSONObject().put("status_message", "Invalid API key"))
        }
        val parts = path.trim('/').split('/')
        val body: JSONObject? = when {
            parts.size == 3 && parts[0] == "3" && parts[1] == "search" -> search(parts[2], query)
            parts.size == 4 && parts[0] == "3" && parts[1] == "trending" -> trending(parts[2], query["page"]?.toIntOrNull() ?: 1)
            parts.size == 3 && parts[0] == "3" -> find(parts[1], parts[2])?.let { details(it, query["append_to_response"].orEmpty()) }
            parts.size == 5 && parts[0] == "3" && parts[1] == "tv" && parts[3] == "season" ->
                find("tv", parts[2])?.let { season(it, parts[4].toIntOrNull() ?: -1) }
            else -> null
        }
        if (body == null) send(ex, 404, JSONObject().put("status_message", "The resource you requested could not be found."))
        else send(ex, 200, body)
    }

    private fun find(type: String, id: String) = titles.firstOrNull { it.type == type && it.id.toString() == id }

    /** Titles whose name holds every word of the query, in the given year when one is asked for. */
    private fun search(type: String, query: Map<String, String>): JSONObject {
        val words = query["query"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val year = (query["year"] ?: query["first_air_date_year"])?.toIntOrNull()
        val found = titles.filter { t ->
            t.type == type && words.isNotEmpty() && words.all { it in t.title.lowercase() } && (year == null || t.year == year)
        }
        return JSONObject().put("page", 1).put("total_results", found.size).put("total_pages", 1)
            .put("results", JSONArray(found.map { summary(it) }))
    }

    private fun summary(t: Title) = JSONObject().put("id", t.id).put("media_type", t.type)
        .put(if (t.type == "movie") "title" else "name", t.title)
        .put(if (t.type == "movie") "release_date" else "first_air_date", "${t.year}-05-01")
        .put("vote_average", t.rating).put("overview", t.overview)
        .put("poster_path", "/poster_${t.id}.png").put("backdrop_path", "/backdrop_${t.id}.png")

    private fun details(t: Title, append: String): JSONObject = summary(t).apply {
        remove("media_type")
        put("genres", JSONArray(t.genres.mapIndexed { i, g -> JSONObject().put("id", i + 1).put("name", g) }))
        put("original_language", t.originalLanguage)
        if (t.type == "tv") put("number_of_seasons", t.seasons.size)
        if ("credits" in append) put("credits", JSONObject().put("cast", JSONArray(t.cast.mapIndexed { i, (name, role) ->
            JSONObject().put("id", t.id * 100 + i).put("name", name).put("character", role)
                .put("profile_path", "/cast_${t.id}_$i.png")
        })))
        if ("images" in append) put("images", JSONObject().put("logos", JSONArray(listOf(
            JSONObject().put("file_path", "/logo_${t.id}.png"),
        ))))
        if ("videos" in append) put("videos", JSONObject().put("results", JSONArray(listOfNotNull(t.trailer?.let {
            JSONObject().put("site", "YouTube").put("type", "Trailer").put("key", it)
        }))))
    }

    /** Season [n] of [t]: its episodes with stills and air dates a week apart. */
    private fun season(t: Title, n: Int): JSONObject? {
        val count = t.seasons.getOrNull(n - 1) ?: return null
        return JSONObject().put("season_number", n).put("episodes", JSONArray((1..count).map { e ->
            JSONObject().put("season_number", n).put("episode_number", e).put("name", "Episode $e")
                .put("overview", "Season $n, episode $e of ${t.title}.")
                .put("still_path", "/still_${t.id}_${n}_$e.png").put("vote_average", t.rating)
                .put("air_date", "%d-%02d-%02d".format(t.year + n - 1, 3, 1 + 7 * (e - 1)))
        }))
    }

    /** The trending titles of [type] ("all", "movie", "tv") by rank, [pageSize] to a page. */
    private fun trending(type: String, page: Int): JSONObject {
        val ranked = titles.filter { it.trendingRank > 0 && (type == "all" || it.type == type) }.sortedBy { it.trendingRank }
        val pages = maxOf(1, (ranked.size + pageSize - 1) / pageSize)
        val slice = ranked.drop((page - 1) * pageSize).take(pageSize)
        return JSONObject().put("page", page).put("total_pages", pages).put("total_results", ranked.size)
            .put("results", JSONArray(slice.map { summary(it) }))
    }

    /** A small PNG of one colour, worked out from the image's name, so that each image looks its own. */
    private fun image(ex: HttpExchange, path: String) {
        val name = path.substringAfterLast('/')
        val picture = BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB)
        val g = picture.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.5f, 0.7f)
        g.fillRect(0, 0, 32, 48)
        g.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Args: port, key (default 8096 and `standin-key`). */
fun main(args: Array<String>) {
    val server = MetadataServer(args.getOrNull(0)?.toInt() ?: 8096, args.getOrNull(1) ?: "standin-key").start()
    println("Metadata stand-in on ${server.baseUrl} (key ${args.getOrNull(1) ?: "standin-key"})")
}
