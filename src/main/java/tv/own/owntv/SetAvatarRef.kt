/*
 * Exposes ShellViewModel.setAvatar as a function value taking an Int argument.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class SetAvatarRef(private val viewModel: ShellViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) = viewModel.setAvatar(p1)
}
