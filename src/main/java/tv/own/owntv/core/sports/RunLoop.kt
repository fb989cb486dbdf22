package tv.own.owntv.core.sports

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pętla odświeżania: przebudowa, gdy należy, plan pobrań, start feedów z planu,
 * potem czekanie na pobudkę z kanału `wake` albo do najbliższego terminu
 * z planu lub przebudowy (co najmniej 1 s). Stałego ticku nie ma.
 */
internal suspend fun SportsRepository.runLoop(
    following: Set<String>,
    cycleSeconds: Int,
    autoRebuild: AutoRebuild,
    asked: Set<Demand>,
): Unit {
    while (true) {
        val now = clock()
        if (rebuildDue(autoRebuild, following, now)) {
            rebuild()
        }
        // Policy plans from a copy of states, not from the live map.
        val plan = policy.plan(asked, following, HashMap(states), now, cycleSeconds, gate.pausedUntil)
        if (_board.value.paused != plan.paused) {
            _board.update { it.copy(paused = plan.paused) }
        }
        plan.fetch.forEach { start(it, asked, now) }
        val board = _board.value
        // Past rebuild times are dropped, because keeping them would clamp the wait to 1 s on
        // every pass.
        val next = (listOfNotNull(plan.nextWakeAt) +
            policy.rebuildWakes(autoRebuild, board.rebuiltAt, rebuildTriedAt).filter { it > now }).minOrNull()
        // For example, next = now + 200 ms gives a 1000 ms wait.
        val wait = next?.let { (it - now).coerceAtLeast(1000L) }
        if (wait == null) {
            wake.receive()
        } else {
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }
}
