/*
 * Exposes ShellViewModel.setUiZoom as a file-private function value taking an Int.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

private class SetUiZoomRef(private val viewModel: ShellViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) = viewModel.setUiZoom(p1)
}
