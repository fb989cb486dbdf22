package tv.own.owntv.core.sports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope for work launched from broadcast receivers; a supervisor job keeps one
 * failure from cancelling the others.
 */
internal val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
