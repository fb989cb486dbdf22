// Stand-in for dev.jdtech.mpv.MPVLib (libmpv's Android binding), a native player library that no registry
// serves. It plays nothing: it keeps the options and properties it is given, and every `loadfile` ends at
// once with an error, as libmpv does when it can't open a file, so the app's mpv path hands the stream to
// ExoPlayer, the engine that really plays here.
package dev.jdtech.mpv

import java.util.concurrent.CopyOnWriteArrayList

class MPVLib {
    /** libmpv's event callbacks. */
    interface EventObserver {
        fun eventProperty(property: String)
        fun event(eventId: Int)
        /** End of a file, with libmpv's reason and error text. */
        fun endFile(reason: Int, error: String?)
    }

    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val properties = HashMap<String, String>()

    fun addObserver(o: EventObserver) { observers += o }
    fun removeObserver(o: EventObserver) { observers -= o }

    fun setOptionString(name: String, value: String) = setPropertyString(name, value)

    @Synchronized fun setPropertyString(name: String, value: String) { properties[name] = value }
    @Synchronized fun getPropertyString(name: String): String? = properties[name]
    fun getPropertyInt(name: String): Int? = getPropertyString(name)?.toIntOrNull()

    fun command(cmd: Array<String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                observers.forEach { it.event(MPV_EVENT_START_FILE) }
                observers.forEach { it.endFile(MPV_END_FILE_REASON_ERROR, "no native libmpv on this host") }
            }
            "stop" -> observers.forEach { it.endFile(MPV_END_FILE_REASON_STOP, null) }
        }
    }

    fun destroy() { observers.clear() }

    companion object {
        const val MPV_EVENT_START_FILE = 6
        const val MPV_EVENT_END_FILE = 7
        const val MPV_END_FILE_REASON_STOP = 2
        const val MPV_END_FILE_REASON_ERROR = 4
    }
}
