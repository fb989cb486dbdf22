/*
 * Exchanges user data between app installs over the LAN with plain JSON over HTTP. As host, a
 * ServerSocket on a daemon thread takes one connection at a time. It parses a minimal POST,
 * answers /pair when the four-digit PIN matches by issuing a UUID token, and answers /sync when
 * the token belongs to a paired device. As client, pair and sync post through OkHttp and keep the
 * device that answered. Paired devices live in a StateFlow and are mirrored to SharedPreferences
 * on every change. Incoming rows are mapped to local profile and source ids before the resolver
 * applies them.
 */
package tv.own.owntv.core.sync.local

import android.content.Context
import android.os.Build
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.backup.UserDataResolver
import tv.own.owntv.core.backup.matchSourceForRestore
import tv.own.owntv.core.backup.profileMatchKey
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.companion.CompanionServerState
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.util.FriendlySyncFailure

/**
 * Syncs favourites, history, resume points and their deletions with other installs of the app on
 * the LAN. One device hosts (a small JSON server, PIN-locked for pairing); the other pairs with its
 * address and PIN, then each sync sends this device's user data and applies the host's answer.
 * Profiles are matched by name and sources by address and user, as a restore does.
 */
class LocalSyncManager(
    context: Context,
    private val backupManager: BackupManager,
    private val resolver: UserDataResolver,
    private val profileDao: ProfileDao,
    private val sourceDao: SourceDao,
    private val settings: SettingsRepository,
    private val http: OkHttpClient,
) {
    /**
     * Paired devices are stored here as one JSON array under KEY_DEVICES.
     */
    private val prefs = context.getSharedPreferences("owntv_local_sync", Context.MODE_PRIVATE)

    private val _host = MutableStateFlow<CompanionServerState>(CompanionServerState.Idle)
    val host: StateFlow<CompanionServerState> = _host.asStateFlow()

    /**
     * The saved devices are loaded at construction, so devices already holds them before any host
     * or pair call.
     */
    private val _devices = MutableStateFlow(loadDevices())
    val devices: StateFlow<List<PairedDevice>> = _devices.asStateFlow()

    /**
     * This is the socket now serving. pairRequest compares against it by identity, so a request
     * accepted by a replaced socket gets 410.
     */
    private var server: ServerSocket? = null
    /**
     * Counts failed PIN attempts for the current host session; startHost resets it.
     */
    private var wrongPins = 0

    /**
     * startHost, stopHost, remember, save and pairRequest's check all lock on this instance.
     */
    @Synchronized
    fun startHost(port: Int) {
        // Closing the previous socket makes its accept throw, which ends that server thread's
        // loop.
        server?.close()
        val socket = try {
            // reuseAddress is set before bind so a restart can bind the same port while old
            // connections linger.
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        } catch (e: IOException) {
            server = null
            _host.value = CompanionServerState.Failed(FriendlySyncFailure.CONNECTION)
            return
        }
        server = socket
        wrongPins = 0
        // nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, so the PIN always has
        // four digits.
        val pin = (SecureRandom().nextInt(9000) + 1000).toString()
        _host.value = CompanionServerState.Listening(null, CompanionController.localAddresses().map { "$it:$port" }, pin)
        // A single thread accepts and handles connections, so a slow client holds up the next one.
        // The loop ends once the socket closes and accept throws.
        thread(name = "local-sync-server", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                // Any exception from one connection, such as an unparsable Content-Length, is
                // swallowed, and use still closes that client.
                runCatching { client.use { handle(it, socket, pin) } }
            }
        }
    }

    @Synchronized
    fun stopHost() {
        server?.close()
        server = null
        _host.value = CompanionServerState.Idle
    }

    /** Pairs with the host at [address] (host:port) showing [pin]. */
    suspend fun pair(address: String, pin: String): PairedDevice {
        // The reply must hold id, name and token, or getString throws. The device is saved with
        // the address that was dialed, which later syncs reuse.
        val me = settings.deviceIdentity()
        val answer = post(address, "/pair", JSONObject().put("pin", pin).put("id", me.installId).put("name", Build.MODEL.orEmpty()))
        val device = PairedDevice(answer.getString("id"), answer.getString("name"), address, answer.getString("token"))
        remember(device)
        return device
    }

    /** Sends this device's user data to [device] and applies what it answers; returns the rows still waiting for their items. */
    suspend fun sync(device: PairedDevice): Int {
        // The token is added to this device's own payload; the host checks it in syncRequest.
        val answer = post(device.address, "/sync", payload().put("token", device.token))
        val pending = apply(answer)
        // lastSyncAt changes only after apply returns, so a failed post or apply leaves the saved
        // device untouched.
        remember(device.copy(lastSyncAt = System.currentTimeMillis()))
        return pending
    }

    /**
     * Only the local entry is removed; nothing is sent to the other device.
     */
    fun forget(device: PairedDevice) {
        save(_devices.value.filter { it.id != device.id })
    }

    private suspend fun payload(): JSONObject {
        // putOpt leaves out username when it is null, which apply reads back as an empty string.
        val sources = JSONArray(sourceDao.getAllOnce().map {
            JSONObject().put("id", it.id).put("type", it.type.name).put("url", it.url).putOpt("username", it.username)
        })
        val profiles = JSONArray(profileDao.getAllOnce().map { JSONObject().put("id", it.id).put("name", it.name) })
        return JSONObject().put("sources", sources).put("profiles", profiles)
            .put("userData", backupManager.userDataEntries(setOf("fav", "his", "prog", "tomb")))
    }

    /** Lands the other device's user data here: deletions first, then the rows they did not bar. */
    private suspend fun apply(remote: JSONObject): Int {
        // Maps each remote source id to the id of the local source that matches it.
        val localSources = sourceDao.getAllOnce()
        val sourceMap = HashMap<Long, Long>()
        val sources = remote.optJSONArray("sources") ?: JSONArray()
        for (i in 0 until sources.length()) {
            val o = sources.getJSONObject(i)
            // A source type this build does not know is skipped.
            val type = SourceType.entries.firstOrNull { it.name == o.optString("type") } ?: continue
            // Only type, url and username take part in matching. An empty username becomes null,
            // so it can match a source that has no user.
            val incoming = SourceEntity(name = "", type = type, url = o.getString("url"), username = o.optString("username").ifEmpty { null })
            matchSourceForRestore(localSources, incoming)?.let { sourceMap[o.getLong("id")] = it.id }
        }
        // If two local profiles share a match key, associateBy keeps the last one.
        val localProfiles = profileDao.getAllOnce().associateBy { profileMatchKey(it.name) }
        val profileMap = HashMap<Long, Long>()
        val profiles = remote.optJSONArray("profiles") ?: JSONArray()
        for (i in 0 until profiles.length()) {
            val o = profiles.getJSONObject(i)
            localProfiles[profileMatchKey(o.getString("name"))]?.let { profileMap[o.getLong("id")] = it.id }
        }
        val tombs = JSONArray()
        val rows = JSONArray()
        val entries = remote.optJSONArray("userData") ?: JSONArray()
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            // optLong gives 0 when p or s is missing, so such an entry survives only if a remote
            // id 0 was matched.
            val pid = profileMap[e.optLong("p")] ?: continue
            val sid = sourceMap[e.optLong("s")] ?: continue
            // The entry is copied by re-parsing its text, so rewriting p and s to local ids leaves
            // the received array unchanged.
            val mapped = JSONObject(e.toString()).put("p", pid).put("s", sid)
            if (e.optString("kind") == "tomb") tombs.put(mapped) else rows.put(mapped)
        }
        resolver.applyTombstones(tombs)
        resolver.addPending(rows)
        // The pending count returned here is what sync returns.
        return resolver.resolvePending()
    }

    /**
     * A non-2xx status throws Refused with the code and body. A 2xx with an empty or non-JSON body
     * makes JSONObject throw.
     */
    private suspend fun post(address: String, path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("http://$address$path")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw Refused(response.code, "local sync ${response.code}: $text")
            JSONObject(text)
        }
    }

    /**
     * The request line is split on spaces into method and path. Headers are read up to the first
     * empty line, or end of stream, and only Content-Length, matched without regard to case, is
     * kept.
     */
    private fun handle(client: Socket, socket: ServerSocket, pin: String) {
        val input = BufferedInputStream(client.getInputStream())
        val request = readLine(input).split(' ')
        var length = 0
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", true)) length = header.substringAfter(':').trim().toInt()
        }
        // The body grows with what arrives, so a claimed length alone reserves no memory.
        val received = ByteArrayOutputStream()
        // Each read is capped by minOf to what is left of the declared length, so bytes past the
        // body are never consumed. A stream that ends early leaves a short body.
        val chunk = ByteArray(8192)
        var read = 0
        while (read < length) {
            val n = input.read(chunk, 0, minOf(chunk.size, length - read))
            if (n < 0) break
            received.write(chunk, 0, n)
            read += n
        }
        val body = received.toByteArray()
        // A body that is not a JSON object, including an empty one, gives null and the 400 below.
        val json = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
        val (status, answer) = when {
            json == null || request.size < 2 || request[0] != "POST" -> 400 to JSONObject().put("error", "bad request")
            request[1] == "/pair" -> pairRequest(json, socket, pin)
            request[1] == "/sync" -> syncRequest(json)
            else -> 404 to JSONObject().put("error", "not found")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        // Any status other than 200 is labelled Error. Connection: close matches the caller
        // closing the socket after this returns.
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    /**
     * The identity and PIN checks run under the lock; issuing the token and saving the device run
     * outside it.
     */
    private fun pairRequest(json: JSONObject, socket: ServerSocket, pin: String): Pair<Int, JSONObject> {
        synchronized(this) {
            if (server !== socket) return 410 to JSONObject().put("error", "closed")
            if (json.optString("pin") != pin) {
                // The counter is incremented first, so attempts 1 to 4 only get 403. The fifth
                // closes the socket, clears server and shows Locked until startHost runs again.
                if (++wrongPins >= MAX_WRONG_PINS) {
                    socket.close()
                    server = null
                    _host.value = CompanionServerState.Locked
                }
                return 403 to JSONObject().put("error", "wrong pin")
            }
        }
        val token = UUID.randomUUID().toString()
        // The host keeps no address for the pairing device, only its id and token; re-pairing with
        // the same id replaces the entry.
        remember(PairedDevice(json.getString("id"), json.optString("name"), "", token))
        // runBlocking is needed because the request handler runs on the plain server thread.
        val me = runBlocking { settings.deviceIdentity() }
        return 200 to JSONObject().put("id", me.installId).put("name", Build.MODEL.orEmpty()).put("token", token)
    }

    private fun syncRequest(json: JSONObject): Pair<Int, JSONObject> {
        // Any device saved with a matching token is accepted, whichever side paired it.
        val device = _devices.value.firstOrNull { it.token == json.optString("token") }
            ?: return 403 to JSONObject().put("error", "not paired")
        return runBlocking {
            // The answer is built before the incoming rows land, so it carries the host's data as
            // it was and not the client's rows echoed back.
            val answer = payload()
            apply(json)
            remember(device.copy(lastSyncAt = System.currentTimeMillis()))
            200 to answer
        }
    }

    /**
     * Reads one byte at a time so nothing past the line is buffered away from the body read. Each
     * byte becomes one char, and CR is dropped. End of stream returns what was read, which ends
     * the header loop when empty.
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

    @Synchronized
    private fun remember(device: PairedDevice) {
        // The old entry with the same id is removed and the new one appended, so the most recently
        // paired or synced device sits last.
        save(_devices.value.filter { it.id != device.id } + device)
    }

    @Synchronized
    private fun save(devices: List<PairedDevice>) {
        // The StateFlow updates at once; apply writes the preferences in the background.
        _devices.value = devices
        prefs.edit().putString(KEY_DEVICES, JSONArray(devices.map { it.toJson() }).toString()).apply()
    }

    /**
     * Any parse failure, including malformed stored JSON, yields an empty device list.
     */
    private fun loadDevices(): List<PairedDevice> = runCatching {
        val arr = JSONArray(prefs.getString(KEY_DEVICES, "[]"))
        (0 until arr.length()).map { PairedDevice.fromJson(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /** The other device answered, but not with 2xx: [code] is its status (403 on /pair: a wrong PIN). */
    class Refused(val code: Int, message: String) : IOException(message)

    private companion object {
        const val KEY_DEVICES = "devices"
        const val MAX_WRONG_PINS = 5
    }
}
