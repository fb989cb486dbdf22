package tv.own.owntv.features.home

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.own.owntv.features.panel.PanelAppAccess
import tv.own.owntv.features.panel.PanelConnection

// Loads a JSON document from the panel server over HTTP on the IO dispatcher.
suspend fun panelJson(path: String): JSONObject = withContext(Dispatchers.IO) {
    val url = URL(PanelConnection.baseUrl + path)
    val c = (url.openConnection() as HttpURLConnection).apply {
        setRequestProperty("X-OwnTV-Key", PanelAppAccess.KEY)
        connectTimeout = 7_000
        // The home endpoint gets a longer read timeout than the others.
        readTimeout = if (path == "api/home.php") 45_000 else 20_000
        instanceFollowRedirects = false
    }
    try {
        // Any status but 200 throws, including 3xx, because redirects are not followed.
        check(c.responseCode == 200)
        val body = c.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                // Responses are capped at 4 MiB.
                check(out.size() + read <= 4 * 1024 * 1024)
                out.write(buf, 0, read)
            }
            out.toString("UTF-8")
        }
        val json = JSONObject(body)
        // Only the home path is validated: its body must hold both "movies" and "series" keys or
        // the call throws.
        check(path != "api/home.php" || (json.has("movies") && json.has("series")))
        json
    } finally {
        c.disconnect()
    }
}
