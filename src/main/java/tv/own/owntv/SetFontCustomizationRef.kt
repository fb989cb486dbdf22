/*
 * Exposes ShellViewModel.setFontCustomization as a function value taking a FontCustomization;
 * being private, only this file can construct it.
 */
package tv.own.owntv

import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.features.shell.ShellViewModel

private class SetFontCustomizationRef(private val viewModel: ShellViewModel) :
    (FontCustomization) -> Unit {
    override fun invoke(p1: FontCustomization) = viewModel.setFontCustomization(p1)
}
