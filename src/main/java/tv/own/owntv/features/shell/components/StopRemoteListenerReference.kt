/*
 * Zero-argument bound function value that calls stopRemoteListener on its SettingsViewModel
 * receiver.
 */
package tv.own.owntv.features.shell.components

import kotlin.jvm.internal.FunctionReferenceImpl
import tv.own.owntv.features.settings.SettingsViewModel

/**
 * Arity 0 matches the no-argument function type this class also implements.
 */
internal class StopRemoteListenerReference(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "stopRemoteListener", "stopRemoteListener()V", 0), () -> Any? {
    override fun invoke() = (receiver as SettingsViewModel).stopRemoteListener()
}
