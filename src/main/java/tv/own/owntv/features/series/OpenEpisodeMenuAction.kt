/*
 * Captures an episode and a callback so that a zero-argument call passes that episode to openMenu.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

internal class OpenEpisodeMenuAction(
    private val openMenu: (EpisodeEntity) -> Unit,
    private val ep: EpisodeEntity,
) : () -> Unit {
    override fun invoke() {
        openMenu(ep)
    }
}
