/*
 * Sealed base for root entries; every implementation must expose a string key.
 */
package tv.own.owntv.features.shell.components

internal sealed interface RootItem {
    val key: String
}
