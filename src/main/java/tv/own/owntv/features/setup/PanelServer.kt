/*
 * Holds one server's id, name and URL, with a default user agent.
 */
package tv.own.owntv.features.setup

internal data class PanelServer(
    val id: String,
    val name: String,
    val url: String,
    val userAgent: String = "Mozilla/5.0",
)
