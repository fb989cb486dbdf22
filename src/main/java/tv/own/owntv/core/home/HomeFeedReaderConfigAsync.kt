/*
 * Loads one profile's home configuration by taking the first value the settings flow emits.
 */
package tv.own.owntv.core.home

import kotlinx.coroutines.flow.first
import tv.own.owntv.core.model.HomeConfig

class HomeFeedReaderConfigAsync(
    private val reader: HomeFeedReader,
    private val profileId: Long,
) {
    suspend fun load(): HomeConfig =
        reader.settings.homeConfig(profileId).first()
}
