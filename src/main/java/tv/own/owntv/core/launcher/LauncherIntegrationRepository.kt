package tv.own.owntv.core.launcher

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.own.owntv.core.brand.AppIconSwitcher
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Keeps the Android TV home screen's continue-watching row (the TV provider's Watch Next programs)
 * in step with a profile's continuation items. Each program carries "profileId:kind:id" as its
 * internal provider id, so one profile's entries can be replaced or cleared alone.
 */
class LauncherIntegrationRepository(
    private val context: Context,
    private val planner: LauncherContinuationPlanner,
    private val settings: SettingsRepository,
) {
    /** What was last written per profile, so an unforced refresh with nothing new writes nothing. */
    private val written = mutableMapOf<Long, List<LauncherContinuationItem>>()

    suspend fun refreshProfile(profileId: Long, force: Boolean) {
        if (!settings.androidTvHomeEnabled.first()) return
        val items = planner.buildContinuationItems(profileId)
        if (!force && written[profileId] == items) return
        withContext(Dispatchers.IO) {
            deleteRows(profileId)
            val resolver = context.contentResolver
            for (item in items) resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values(profileId, item))
        }
        written[profileId] = items
        Log.d("OwnTVHome", "refreshProfile profile=$profileId items=${items.size}")
    }

    /** Watching live moved the channel to the front of the row. */
    suspend fun refreshRecentLive(profileId: Long) = refreshProfile(profileId, force = false)

    suspend fun clearProfile(profileId: Long) {
        withContext(Dispatchers.IO) { deleteRows(profileId) }
        written.remove(profileId)
    }

    private fun deleteRows(profileId: Long) {
        context.contentResolver.delete(
            TvContract.WatchNextPrograms.CONTENT_URI,
            "${TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID} LIKE ?",
            arrayOf("$profileId:%"),
        )
    }

    private fun values(profileId: Long, item: LauncherContinuationItem) = ContentValues().apply {
        put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "$profileId:${item.kind}:${item.targetItemId}")
        put(TvContract.WatchNextPrograms.COLUMN_TYPE, when (item.kind) {
            LauncherContinuationKind.MOVIE -> TvContract.WatchNextPrograms.TYPE_MOVIE
            LauncherContinuationKind.EPISODE -> TvContract.WatchNextPrograms.TYPE_TV_EPISODE
            LauncherContinuationKind.LIVE -> TvContract.WatchNextPrograms.TYPE_CHANNEL
        })
        put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
        put(TvContract.WatchNextPrograms.COLUMN_TITLE, item.title)
        put(TvContract.WatchNextPrograms.COLUMN_EPISODE_TITLE, item.subtitle)
        put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, item.imageUrl)
        put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, item.positionMs.toInt())
        put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, item.durationMs.toInt())
        put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, item.lastEngagementMs)
        put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, openIntent(item).toUri(Intent.URI_INTENT_SCHEME))
    }

    /** Starts the app on the item: the movie, the episode's series, or the channel. */
    internal fun openIntent(item: LauncherContinuationItem): Intent =
        Intent(Intent.ACTION_MAIN).setComponent(AppIconSwitcher.launchComponent(context))
            .putExtra(EXTRA_ITEM_KIND, item.kind.name).putExtra(EXTRA_ITEM_ID, item.sourceItemId)

    companion object {
        const val EXTRA_ITEM_KIND = "tv.own.owntv.extra.ITEM_KIND"
        const val EXTRA_ITEM_ID = "tv.own.owntv.extra.ITEM_ID"
    }
}
