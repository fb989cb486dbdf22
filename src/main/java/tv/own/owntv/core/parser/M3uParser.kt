package tv.own.owntv.core.parser

import java.io.BufferedReader
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// Recorre las líneas del lector, respetando la cancelación de la corrutina.
private suspend fun BufferedReader.forEachLineSafe(action: suspend (String) -> Unit) {
    while (true) {
        // Checked before each read, so cancellation takes effect between lines.
        coroutineContext.ensureActive()
        val line = readLine() ?: break
        action(line)
    }
}
