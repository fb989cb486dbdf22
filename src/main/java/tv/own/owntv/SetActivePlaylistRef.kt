/*
 * Exposes ShellViewModel.setActivePlaylist as a function value taking a Long, forwarded unchanged.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class SetActivePlaylistRef(private val viewModel: ShellViewModel) : (Long) -> Unit {
    override fun invoke(p1: Long) = viewModel.setActivePlaylist(p1)
}
