/*
 * Packs the online, enabled and location arguments unchanged into one Triple, keeping their order.
 */
package tv.own.owntv.features.shell

internal class WeatherTripleCombiner : suspend (Boolean, Boolean, String) -> Triple<Boolean, Boolean, String> {
    override suspend fun invoke(online: Boolean, enabled: Boolean, loc: String): Triple<Boolean, Boolean, String> =
        Triple(online, enabled, loc)
}
