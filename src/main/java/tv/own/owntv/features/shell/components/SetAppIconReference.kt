/*
 * Bound, one-argument function value that forwards an AppIcon to setAppIcon on a SettingsViewModel
 * receiver.
 */
package tv.own.owntv.features.shell.components

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.features.settings.SettingsViewModel

internal class SetAppIconReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setAppIcon", "setAppIcon(Ltv/own/owntv/core/brand/AppIcon;)V", 0), (AppIcon) -> Any? {
    /**
     * The receiver must be a SettingsViewModel, or the cast throws.
     */
    override fun invoke(icon: AppIcon) = (receiver as SettingsViewModel).setAppIcon(icon)
}
