/*
 * Wraps ShellViewModel.selectSection as a function value taking a MainSection, so callers need
 * only the function type.
 */
package tv.own.owntv

import tv.own.owntv.core.nav.MainSection
import tv.own.owntv.features.shell.ShellViewModel

internal class SelectSectionRef(private val viewModel: ShellViewModel) : (MainSection) -> Unit {
    override fun invoke(p1: MainSection) = viewModel.selectSection(p1)
}
