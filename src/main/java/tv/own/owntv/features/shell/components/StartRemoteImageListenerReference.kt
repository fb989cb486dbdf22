/*
 * Bound function value that passes a port number to startRemoteImageListener on a
 * SettingsViewModel receiver.
 */
package tv.own.owntv.features.shell.components

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.settings.SettingsViewModel

internal class StartRemoteImageListenerReference(receiver: Any?) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "startRemoteImageListener", "startRemoteImageListener(I)V", 0), (Int) -> Any? {
    /**
     * Casts the receiver on each call, so a receiver that is not a SettingsViewModel throws.
     */
    override fun invoke(port: Int) = (receiver as SettingsViewModel).startRemoteImageListener(port)
}
