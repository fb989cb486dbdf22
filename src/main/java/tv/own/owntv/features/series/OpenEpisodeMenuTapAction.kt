/*
 * Visible only in this file, it binds an episode to openMenu so that invoking it passes the
 * episode to openMenu.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.database.entity.EpisodeEntity

private class OpenEpisodeMenuTapAction(
    private val openMenu: (EpisodeEntity) -> Unit,
    private val ep: EpisodeEntity,
) : () -> Unit {
    override fun invoke() {
        openMenu(ep)
    }
}
