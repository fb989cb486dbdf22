/*
 * Exposes the panel key and the header name that carries it.
 */
package tv.own.owntv.features.panel

object PanelAppAccess {
    val KEY: String get() = PanelConnection.key

    const val HEADER: String = "X-OwnTV-Key"
}
