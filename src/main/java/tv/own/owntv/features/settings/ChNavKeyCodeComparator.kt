/*
 * Orders RemoteShortcutBinding values by ascending keyCode; bindings sharing a keyCode compare
 * equal.
 */
package tv.own.owntv.features.settings

import tv.own.owntv.core.settings.RemoteShortcutBinding

internal val ChNavKeyCodeComparator = compareBy<RemoteShortcutBinding> { it.keyCode }
