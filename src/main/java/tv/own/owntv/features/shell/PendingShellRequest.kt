package tv.own.owntv.features.shell

/**
 * Process-wide state that outlives any single screen; addEpg stays set until written false.
 */
object PendingShellRequest {
    var addEpg: Boolean = false
}
