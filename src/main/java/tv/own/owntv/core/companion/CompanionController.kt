/*
 * Runs a minimal HTTP/1.1 server over a raw ServerSocket. start binds the port, draws a PIN and
 * publishes Listening, and an accept thread then gives each connection its own thread. handle
 * reads the request line, headers and body, and routes by method and path to receive, receiveImage
 * or download. It then writes a small HTML reply and closes the connection. Each route that acts
 * on a request first passes refusal, which checks that the socket is still the current server and
 * counts wrong PINs. server and wrongPins are shared by the caller's thread and the client
 * threads, and are changed only under the instance monitor.
 */
package tv.own.owntv.core.companion

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.own.owntv.core.util.FriendlySyncFailure

/**
 * The TV's companion web server: a phone's browser on the same network opens one of the shown
 * URLs, enters the PIN and sends a source, which arrives on [payloads], or a picture, which arrives
 * on [images] as a file of its own; a backup file goes up to [backups] or down from [backupFile]. After [MAX_WRONG_PINS]
 * wrong PINs the server closes and reports [CompanionServerState.Locked].
 */
class CompanionController {
    /**
     * Holds the latest state for new collectors; start, stop and a lock each overwrite it.
     */
    private val _state = MutableStateFlow<CompanionServerState>(CompanionServerState.Idle)
    val state: StateFlow<CompanionServerState> = _state.asStateFlow()

    /**
     * There is no replay, so a source sent while nobody collects is lost; tryEmit returns false,
     * without waiting, once 16 are buffered for a slow collector.
     */
    private val _payloads = MutableSharedFlow<CompanionPayload>(extraBufferCapacity = 16)
    val payloads: Flow<CompanionPayload> = _payloads.asSharedFlow()

    /**
     * Like payloads, but it buffers up to 4 picture files and emits nothing to late collectors.
     */
    private val _images = MutableSharedFlow<File>(extraBufferCapacity = 4)
    val images: Flow<File> = _images.asSharedFlow()

    /** Backup files uploaded from the phone, to restore. */
    private val _backups = MutableSharedFlow<File>(extraBufferCapacity = 4)
    /**
     * Filled by the same code path as images, through receiveImage's into parameter.
     */
    val backups: Flow<File> = _backups.asSharedFlow()

    /** The backup a phone may download (the backup page's last one); none gives "No backup". */
    @Volatile
    var backupFile: File? = null

    /**
     * The socket currently listening; refusal compares a request's socket against it by identity.
     */
    private var server: ServerSocket? = null
    /**
     * Wrong PINs since the last start, counted over all clients together.
     */
    private var wrongPins = 0

    /**
     * Synchronized with stop and refusal, so server and wrongPins never change halfway under a
     * client thread.
     */
    @Synchronized
    fun start(port: Int) {
        // Closing the previous socket makes its accept throw, which ends that loop; its open
        // clients then get 410 from refusal.
        server?.close()
        _state.value = CompanionServerState.Starting
        val socket = try {
            // reuseAddress is set before bind so that a restart can take the port again while old
            // connections still hold it.
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        } catch (e: IOException) {
            // A port that cannot be bound leaves no server, so a later stop has nothing to close.
            server = null
            _state.value = CompanionServerState.Failed(FriendlySyncFailure.CONNECTION)
            return
        }
        server = socket
        wrongPins = 0
        // nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, always four digits;
        // for example, 0 becomes "1000".
        val pin = (SecureRandom().nextInt(9000) + 1000).toString()
        // Gives one URL per local IPv4 address; with none, the list is empty and the QR below is
        // null.
        val urls = localAddresses().map { "http://$it:$port/" }
        _state.value = CompanionServerState.Listening(urls.firstOrNull()?.let { CompanionLink.renderQr(it) }, urls, pin)
        // The accept loop runs on a daemon thread, which does not keep the process alive.
        thread(name = "companion-server", isDaemon = true) {
            while (!socket.isClosed) {
                // accept throws once stop, a restart or a lock closes the socket, and that is the
                // only way out of the loop.
                val client = try { socket.accept() } catch (e: IOException) { break }
                // runCatching swallows any failure in a client, such as a bad Content-Length or a
                // dropped connection, and use closes the client socket either way.
                thread(name = "companion-client", isDaemon = true) { runCatching { client.use { handle(it, socket, pin) } } }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        _state.value = CompanionServerState.Idle
    }

    private fun handle(client: Socket, socket: ServerSocket, pin: String) {
        val input = BufferedInputStream(client.getInputStream())
        // Splits a line such as "POST /source HTTP/1.1" into method, path and version; an empty
        // line gives one element and a 400.
        val request = readLine(input).split(' ')
        // Without a Content-Length header this stays 0 and the body is empty.
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            // The header name is matched case-insensitively; a non-numeric value throws here and
            // ends the client with no reply.
            if (header.startsWith("content-length:", true)) length = header.substringAfter(':').trim().toInt()
        }
        // The body grows with what arrives, so a claimed length alone reserves no memory.
        val received = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        var read = 0
        // Reads at most length bytes, and stops early when the stream ends, so body may be shorter
        // than claimed.
        while (read < length) {
            val n = input.read(chunk, 0, minOf(chunk.size, length - read))
            if (n < 0) break
            received.write(chunk, 0, n)
            read += n
        }
        val body = received.toByteArray()
        // Order matters: the /backup GET must come before the catch-all GET, which answers every
        // other path with the form.
        val (status, page) = when {
            request.size < 2 -> 400 to "Bad request"
            // download writes its own response and returns null, so handle returns without writing
            // the HTML page.
            request[0] == "GET" && request[1].startsWith("/backup") ->
                download(client, parseForm(request[1].substringAfter('?', "")), socket, pin) ?: return
            request[0] == "GET" -> 200 to FORM_PAGE
            // The source form arrives URL-encoded in the body.
            request[0] == "POST" && request[1] == "/source" -> receive(parseForm(String(body, Charsets.UTF_8)), socket, pin)
            // Pictures arrive as the raw body, with the PIN in the query, as in /image?pin=1234.
            request[0] == "POST" && request[1].startsWith("/image") ->
                receiveImage(body, parseForm(request[1].substringAfter('?', "")), socket, pin)
            // A backup is handled like a picture but goes to _backups.
            request[0] == "POST" && request[1].startsWith("/backup") ->
                receiveImage(body, parseForm(request[1].substringAfter('?', "")), socket, pin, _backups)
            else -> 404 to "Not found"
        }
        // Wraps the status text or the form in a minimal page.
        val bytes = "<!doctype html><meta name=viewport content=\"width=device-width\"><body>$page</body>"
            .toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        // The reason phrase is "OK" only for 200; Content-Length counts the UTF-8 bytes;
        // Connection: close because each connection serves one request.
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    /**
     * The PIN is checked before anything is emitted; a refused form emits nothing.
     */
    private fun receive(form: Map<String, String>, socket: ServerSocket, pin: String): Pair<Int, String> {
        refusal(form["pin"], socket, pin)?.let { return it }
        _payloads.tryEmit(CompanionPayload.fromForm(form))
        return 200 to "Sent to the TV"
    }

    /** The picture (or backup file) posted as the whole body, with the PIN in the query. */
    private fun receiveImage(
        body: ByteArray,
        query: Map<String, String>,
        socket: ServerSocket,
        pin: String,
        into: MutableSharedFlow<File> = _images,
    ): Pair<Int, String> {
        refusal(query["pin"], socket, pin)?.let { return it }
        // An empty body gets a 400 before any temp file is created.
        if (body.isEmpty()) return 400 to "No picture"
        // Backups also get the .img suffix.
        into.tryEmit(File.createTempFile("companion-", ".img").apply { writeBytes(body) })
        return 200 to "Sent to the TV"
    }

    /** Sends the backup file for a request with the PIN (null once sent), else the page saying why not. */
    private fun download(client: Socket, query: Map<String, String>, socket: ServerSocket, pin: String): Pair<Int, String>? {
        // A refused download gets an HTML error page through handle.
        refusal(query["pin"], socket, pin)?.let { return it }
        // takeIf(isFile) turns a null field or a path that is not a file into the 404.
        val file = backupFile?.takeIf { it.isFile } ?: return 404 to "No backup"
        val out = client.getOutputStream()
        // The headers are written here because handle returns without writing once this succeeds.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: ${file.length()}\r\n" +
            "Content-Disposition: attachment; filename=\"${file.name}\"\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        file.inputStream().use { it.copyTo(out) }
        out.flush()
        return null
    }

    /** Why a request with [given] PIN is refused, or null when it may pass. */
    private fun refusal(given: String?, socket: ServerSocket, pin: String): Pair<Int, String>? = synchronized(this) {
        // A request that arrives on a socket replaced by start or closed by stop or a lock gets
        // 410 and never touches the current wrongPins.
        if (server !== socket) return 410 to "Closed"
        // A missing PIN counts as a wrong one; a right PIN does not reset the count.
        if (given != pin) {
            // With MAX_WRONG_PINS at 5, the wrong PIN that takes the count from 4 to 5 closes the
            // socket, and the accept loop ends.
            if (++wrongPins >= MAX_WRONG_PINS) {
                socket.close()
                server = null
                _state.value = CompanionServerState.Locked
            }
            return 403 to "Wrong PIN"
        }
        null
    }

    /**
     * Reads byte by byte up to LF, drops each CR, and maps each byte straight to a char; at the
     * end of the stream it returns what it has, so a closed stream ends the header loop.
     */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }

    /**
     * URLDecoder also turns "+" into a space; "pin=12%2034&x" gives pin "12 34" and x "", and for
     * a repeated key the last value wins.
     */
    private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    internal companion object {
        const val MAX_WRONG_PINS = 5

        /** This device's IPv4 addresses on the local network. */
        fun localAddresses(): List<String> = runCatching {
            // Keeps up, non-loopback interfaces and only their IPv4 addresses; any exception gives
            // an empty list.
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress.orEmpty() }
        }.getOrDefault(emptyList())

        /**
         * The option texts match the enum names that CompanionPayload.fromForm looks up. The
         * picture and backup forms post the raw file with fetch and put the PIN in the query.
         * Download is a plain GET /backup?pin=….
         */
        val FORM_PAGE = """
            <form method=post action=/source>
            <p>PIN <input name=pin inputmode=numeric required>
            <p>Type <select name=type><option>XTREAM<option>M3U<option>STALKER</select>
            <p>Name <input name=name>
            <p>Server or playlist URL <input name=server>
            <p>Username <input name=user> Password <input name=pass type=password>
            <p>Portal URL <input name=portalUrl> MAC <input name=mac>
            <p>Serial number <input name=serialNumber> Device id <input name=deviceId>
            <p>Device id 2 <input name=deviceId2> Signature <input name=signature>
            <p>User agent <input name=userAgent> Guide URL <input name=epgUrl>
            <p><label><input type=checkbox name=isDefault> Default source</label>
            <p>Auto refresh <select name=autoRefresh><option>OFF<option>STARTUP<option>HOURS_6<option>HOURS_12<option>MANUAL</select>
            <p>Live <select name=syncLive><option>Now<option>Later<option>Off</select>
            Movies <select name=syncMovies><option>Now<option>Later<option>Off</select>
            Series <select name=syncSeries><option>Now<option>Later<option>Off</select>
            <p><button>Send to TV</button>
            </form>
            <form onsubmit="fetch('/image?pin='+encodeURIComponent(this.pin.value),{method:'POST',body:this.picture.files[0]}).then(r=>r.text()).then(t=>document.body.innerHTML=t);return false">
            <p>PIN <input name=pin inputmode=numeric required> Picture <input name=picture type=file accept=image/* required>
            <p><button>Send picture to TV</button>
            </form>
            <form onsubmit="fetch('/backup?pin='+encodeURIComponent(this.pin.value),{method:'POST',body:this.backup.files[0]}).then(r=>r.text()).then(t=>document.body.innerHTML=t);return false">
            <p>PIN <input name=pin inputmode=numeric required> Backup file <input name=backup type=file required>
            <p><button>Send backup to TV</button>
            </form>
            <form action=/backup>
            <p>PIN <input name=pin inputmode=numeric required> <button>Download backup</button>
            </form>
        """.trimIndent()
    }
}
