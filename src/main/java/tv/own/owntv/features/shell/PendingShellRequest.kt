package tv.own.owntv.features.shell

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide state that outlives any single screen; addEpg stays set until written false.
 */
object PendingShellRequest {
    var addEpg: Boolean = false

    /** The intent MainActivity was started or brought back with, until the shell opens what it names. */
    val intent = MutableStateFlow<Intent?>(null)
}
