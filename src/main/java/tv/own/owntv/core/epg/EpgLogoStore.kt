package tv.own.owntv.core.epg

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.EpgMatchResolver
import tv.own.owntv.core.database.dao.EpgDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Process-wide source of EPG-declared channel logos, fed from the
 * [SettingsRepository] flags, the [EpgDao] and the [CustomizationStore].
 */
object EpgLogoStore {
    /** Latest channel icon per EPG channel id, across the channel-logo sources. */
    var icons: Map<String, String> by mutableStateOf(emptyMap())
        internal set

    /**
     * The active profile's user-made matches, applied alongside the xmltv id.
     */
    internal var matches: EpgMatchResolver by mutableStateOf(EpgMatchResolver(emptyMap()))

    fun start(
        scope: CoroutineScope,
        settings: SettingsRepository,
        epgDao: EpgDao,
        customize: CustomizationStore,
    ) {
        scope.launch {
            // collectLatest cancels the previous icon subscription whenever the flagged set
            // changes, so icons from unflagged sources stop arriving. An empty set clears the map
            // and opens no query.
            settings.epgUseLogos.collectLatest { ids ->
                if (ids.isEmpty()) {
                    icons = emptyMap()
                    return@collectLatest
                }
                epgDao.observeChannelIcons(ids.toList()).collectLatest { rows ->
                    icons = rows.associate { it.epgChannelId to it.iconUrl }
                }
            }
        }
        // The active profile's match map — switching profiles swaps it.
        scope.launch {
            // transformLatest drops the old profile's observe flow on a switch, so a late emission
            // from it never overwrites the new profile's matches.
            settings.activeProfileId
                .transformLatest { profileId ->
                    emitAll(customize.observe(profileId, MediaType.LIVE))
                }
                .collectLatest { matches = it.epgMatchResolver }
        }
    }

    /**
     * Turns on the logo flag for every EPG source that has channel icons for
     * any of the given epg channel ids. A source with no logos keeps the
     * setting untouched.
     */
    suspend fun includeLogosFor(
        settings: SettingsRepository,
        epgDao: EpgDao,
        epgChannelIds: Collection<String>,
    ) {
        // Ids are trimmed and lowercased to match the form iconFor looks up; blank and duplicate
        // ids are dropped.
        val ids = epgChannelIds
            .mapNotNull { it.trim().lowercase().ifEmpty { null } }
            .distinct()
        if (ids.isEmpty()) return
        // A source returned by several batches is flagged only once because of toSet.
        ids.chunked(500)            // query the DAO in batches of 500 ids
            .flatMap { epgDao.sourcesWithIconsFor(it) }
            .toSet()
            .forEach { settings.setEpgUseLogos(it, true) }
    }

    /** <icon> logo for a channel — the active profile's EPG match wins, its
        own xmltv id second; null while nothing is declared. */
    fun iconFor(channel: ChannelEntity): String? {
        if (icons.isEmpty()) return null
        matches.epgIdFor(channel)
            ?.trim()
            ?.lowercase()
            ?.let { icons[it] }
            ?.let { return it }
        // Blank xmltv ids are skipped instead of being looked up as an empty key.
        return channel.epgChannelId
            ?.takeIf { it.isNotBlank() }
            ?.let { icons[it.trim().lowercase()] }
    }
}
