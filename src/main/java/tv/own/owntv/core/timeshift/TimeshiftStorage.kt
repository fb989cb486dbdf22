package tv.own.owntv.core.timeshift

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where the local timeshift buffer keeps its segments: one folder per session under the cache. */
object TimeshiftStorage {
    fun root(context: Context): File = File(context.cacheDir, "timeshift")

    fun sessionDir(context: Context, session: String): File = File(root(context), session).apply { mkdirs() }

    /** Deletes every buffered segment. */
    suspend fun clearAll(context: Context) = withContext(Dispatchers.IO) {
        root(context).deleteRecursively()
    }
}
