/*
 * Wraps ShellViewModel.clearCustomAvatar as a no-argument function value, calling it on each
 * invoke.
 */
package tv.own.owntv

import tv.own.owntv.features.shell.ShellViewModel

internal class ClearCustomAvatarRef(private val viewModel: ShellViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearCustomAvatar()
}
