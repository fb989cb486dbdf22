package tv.own.owntv.features.panel

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import tv.own.owntv.R
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Background guide sync for the panel. It collects the active-profile sources via
 * [activeProfileSources] and, whenever the Xtream sources with live sync change (or their last
 * sync time changes), refreshes every guide of those sources whose last refresh failed or is
 * older than six hours.
 */
class PanelGuideSync(
    private val settings: SettingsRepository,
    private val sources: SourceDao,
    private val repository: EpgRepository,
    private val store: EpgSourceStore,
    private val context: Context,
) {
    data class GuideState(val running: Boolean = false, val programmes: Int = 0, val failed: Boolean = false)

    val state = MutableStateFlow(GuideState())

    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // A second call is ignored; job is never reset, so sync starts once per instance.
        if (job != null) return
        job = scope.launch {
            activeProfileSources(settings, sources)
                .map { p -> p.sources.filter { it.syncLive && it.type == SourceType.XTREAM } }
                .distinctUntilChangedBy { list -> list.map { it.id to it.lastSyncAt } }
                .collectLatest { list ->
                    if (list.isEmpty()) return@collectLatest
                    // Under collectLatest, a new source list arriving within these two seconds
                    // cancels this block before any state change or network work.
                    delay(2_000) // short delay before syncing
                    state.value = GuideState(running = true)
                    var programmes = 0
                    var failed = false
                    try {
                        for (src in list) {
                            // A source may have several guide URLs; refresh each one of them.
                            @Suppress("LoopWithTooManyJumpStatements")
                            for (url in repository.guideUrls(src)) {
                                val feed = store.ensure(src.name, url, src.userAgent)
                                // Sync time recorded is when the attempt began, not when it
                                // finished.
                                val now = System.currentTimeMillis()
                                // Refresh after a failure or once the guide is six hours old.
                                val due = feed.lastError != null || now - (feed.lastSyncAt ?: 0L) >= 21_600_000L
                                if (!due) continue
                                try {
                                    val count = repository.refreshUrl(feed.id, feed.url, feed.userAgent) { _, n ->
                                        state.value = GuideState(running = true, programmes = n)
                                    }
                                    programmes = count
                                    // A null error with this time defers the next refresh six
                                    // hours.
                                    store.setSynced(feed.id, now, null)
                                    state.value = GuideState(running = true, programmes = programmes)
                                } catch (c: CancellationException) {
                                    // Cancellation must propagate: collectLatest cancels this run
                                    // when the source list changes, and catching it as a failure
                                    // would mark the guide failed.
                                    throw c
                                } catch (e: Exception) {
                                    failed = true
                                    // A stored error makes this guide due again on the next pass,
                                    // regardless of age.
                                    store.setSynced(feed.id, now, context.getString(R.string.panel_guide_failed))
                                }
                            }
                        }
                    } finally {
                        // This also runs on cancellation, so running is cleared and the last
                        // programme count is kept.
                        state.value = state.value.copy(running = false, failed = failed)
                    }
                }
        }
    }
}
