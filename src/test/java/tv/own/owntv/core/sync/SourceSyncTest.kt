/*
 * Adds sources through SourceRepository and syncs them against the fixture's loopback server and
 * in-memory database, then reads the rows back through the DAOs. It covers M3U, Xtream and Stalker
 * sources, syncing chosen sections, and draining a page plan left for later. It also covers
 * resyncs of a local M3U file that change, prune and add rows while keeping ids, local edits and
 * per-profile settings. SyncResult.Success counts what a sync processed for live, movies and
 * series, whereas ImportFinalizer.contentCounts gives the stored totals.
 */
package tv.own.owntv.core.sync

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.AppFixture
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.database.entity.CatalogBackfillEntity
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.FavoriteEntity
import tv.own.owntv.core.database.entity.PlaybackProgressEntity
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.stalker.StreamUrlResolver

/** Sources and their sync, through the classes as the app's Koin joins them, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class SourceSyncTest : AppFixture() {
    private val repository = koin.get<SourceRepository>()

    @Test
    fun addsM3uPlaylistByUrlAndSyncsChannelsMoviesAndSeriesEpisodes(): Unit = runBlocking {
        val url = "${server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus"
        val id = repository.addSource(SourceEntity(name = "Demo", type = SourceType.M3U, url = url), profileId = 1L)

        // The served playlist gives five channels, three movies and two series.
        assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

        val channels = db.channelDao().snapshotAll(listOf(id), 100)
        // Channel names come back in alphabetical order.
        assertEquals(listOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"), channels.map { it.name })
        assertTrue(channels.first().catchup && channels.first().catchupDays == 3)
        assertEquals("alpha.news", channels.first().epgChannelId)
        assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
        val film = db.movieDao().searchList("Fast", listOf(id), 5).single()
        // The movie's entry name is split into a canonical title and a parsed year.
        assertEquals("Fast Road" to 2021, film.canonicalTitle to film.parsedYear)
        val river = db.seriesDao().searchList("River", listOf(id), 5).single()
        val episodes = db.seriesDao().episodesBySeries(river.id).first()
        // Episodes come back ordered by season, then by episode.
        assertEquals(listOf(Triple(1, 1, "Pilot"), Triple(1, 2, "The Bridge"), Triple(2, 1, "Floods")), episodes.map { Triple(it.seasonNumber, it.episodeNumber, it.title) })
        val source = repository.observeSources(1L).first().single()
        // The guide URL is built from the playlist URL's host and credentials.
        assertEquals("${server.baseUrl()}/xmltv.php?username=demo&password=secret", source.epgUrl)
        assertTrue(source.lastSyncAt != null)
    }

    @Test
    fun addsXtreamAccountAndSyncsTheChosenSections(): Unit = runBlocking {
        val source = SourceEntity(name = "X", type = SourceType.XTREAM, url = server.baseUrl(), username = "demo", password = "secret")
        val id = repository.addSource(source, profileId = 1L)

        // Movies and series chosen "Later": the first sync runs live only.
        assertEquals(SyncResult.Success(5, 0, 0), repository.sync(id, types = SyncContentTypes(live = true, movies = false, series = false)))
        // A full sync afterwards fills in the movies and series.
        assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

        val channels = db.channelDao().snapshotAll(listOf(id), 100)
        // Each channel keeps its own remote id.
        assertEquals(5, channels.map { it.remoteId }.distinct().size)
        val news = db.categoryDao().forSourceOnce(id).single { it.name == "News" }
        assertEquals(listOf("Alpha News", "Beta News HD", "City Live"), channels.filter { it.categoryId == news.id }.map { it.name })
        // The guide id and catch-up days come with the channel.
        val alpha = channels.single { it.name == "Alpha News" }
        assertEquals("alpha.news" to 3, alpha.epgChannelId to alpha.catchupDays)
        assertEquals("${server.baseUrl()}/movie/demo/secret/202.mkv", db.movieDao().searchList("Night", listOf(id), 5).single().streamUrl)
        assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
        // The server's time zone is kept, and catch-up following the provider uses it.
        val synced = db.sourceDao().getById(id)!!
        assertEquals("Europe/London", synced.serverTimeZone)
        assertEquals("Europe/London", koin.get<SettingsRepository>().resolveCatchupTimeZone(synced).id)
        // A copy with a wrong password is added as another source, and its sync fails.
        assertTrue(repository.sync(repository.addSource(source.copy(password = "wrong"), 1L)) is SyncResult.Failed)
    }

    @Test
    fun addsStalkerPortalAndSyncsGenresChannelsAndVodPages(): Unit = runBlocking {
        // A portal source whose MAC is lowercase, with its serial and device ids set.
        val portal = SourceEntity(
            name = "S", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01",
            stalkerSerialNumber = "SN1", stalkerDeviceId = "DEV1", stalkerDeviceId2 = "DEV2",
        )
        val id = repository.addSource(portal, profileId = 1L)

        assertEquals(SyncResult.Success(5, 3, 2), repository.sync(id))

        val channels = db.channelDao().snapshotAll(listOf(id), 100)
        // Compared as sets, because the order of portal channels is not asserted.
        assertEquals(setOf("Alpha News", "Beta News HD", "City Live", "Goal TV", "Track Side"), channels.map { it.name }.toSet())
        val sports = db.categoryDao().forSourceOnce(id).single { it.name == "Sports" && it.type == MediaType.LIVE }
        assertEquals(setOf("Goal TV", "Track Side"), channels.filter { it.categoryId == sports.id }.map { it.name }.toSet())
        assertEquals(3, db.movieDao().countForSourceOnce(id))
        // A channel's portal command becomes a playable link on the session.
        val link = koin.get<StreamUrlResolver>().resolve(repository.observeSources(1L).first().single(), channels.first { it.name == "Goal TV" }.streamUrl)
        // The link is passed as the message, so a failure shows it.
        assertTrue(link, link.startsWith("${server.baseUrl()}/live/demo/secret/104.m3u8"))
        // A second sync of an unchanged portal keeps every row; movie categories whose stored
        // count equals the portal's total are not fetched again.
        assertEquals(SyncResult.Success(5, 0, 2), repository.sync(id))
        assertEquals(SyncCounts(5, 3, 2), koin.get<ImportFinalizer>().contentCounts(id))
        // A portal source with an unknown MAC fails to sync.
        assertTrue(repository.sync(repository.addSource(portal.copy(mac = "00:1a:79:00:00:09"), 1L)) is SyncResult.Failed)
    }

    @Test
    fun aPortalsPagePlanLeftForLaterIsDrainedWithItsSortKeys(): Unit = runBlocking {
        val portal = SourceEntity(name = "S", type = SourceType.STALKER, url = server.baseUrl() + "/stalker_portal/c/", mac = "00:1a:79:00:00:01")
        val id = repository.addSource(portal, profileId = 1L)
        repository.sync(id)
        // As a first import of a large portal leaves it: one category's pages planned, not written.
        val films = db.categoryDao().forSourceOnce(id).single { it.remoteId == "10" && it.type == MediaType.MOVIE }
        // Recreates that state: the category's movies are removed, and a plan for its pages is
        // stored.
        db.movieDao().deleteForCategory(films.id)
        val plan = CatalogBackfillEntity(id, MediaType.MOVIE, "10", films.id, 2, 2, 1, 1, 100, false)
        db.catalogBackfillDao().upsertAll(listOf(plan))

        // Draining writes the planned pages back and returns 2 for this plan.
        assertEquals(2, koin.get<SyncManager>().drainBackfill(id))

        assertEquals(3, db.movieDao().countForSourceOnce(id))
        // The sort keys are read by a raw query to check that the drained rows carry the plan's
        // keys.
        val keys = db.query("SELECT sortOrder FROM movies WHERE categoryId = ? ORDER BY sortOrder", arrayOf(films.id))
            .use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }
        assertEquals(listOf(100, 101), keys)
        // The plan is removed once it has been drained.
        assertTrue(db.catalogBackfillDao().pending(id).isEmpty())
    }

    @Test
    fun resyncWritesOnlyChangedRowsPrunesRemovedOnesAndKeepsIds(): Unit = runBlocking {
        val file = File.createTempFile("list", ".m3u")
        // Each call rewrites the whole playlist file.
        fun write(vararg entries: String) = file.writeText("#EXTM3U\n" + entries.joinToString("") { "$it\n" })
        write(
            "#EXTINF:-1 group-title=\"News\",One\nhttp://h/1", "#EXTINF:-1 group-title=\"News\",Two\nhttp://h/2",
            "#EXTINF:-1 group-title=\"Old\",Gone\nhttp://h/3",
            "#EXTINF:-1 tvg-type=\"series\" group-title=\"Shows\",Show S01E01\nhttp://h/e1",
        )
        // The source URL is a local file path.
        val id = repository.addSource(SourceEntity(name = "File", type = SourceType.M3U, url = file.path), profileId = 1L)
        repository.sync(id)
        // Keyed by name, so the rows can be matched before and after the resync.
        val before = db.channelDao().snapshotAll(listOf(id), 10).associateBy { it.name }
        // User data of the items about to go, and of one that stays.
        val gone = before.getValue("Gone").id
        db.favoriteDao().add(FavoriteEntity(1L, MediaType.LIVE, gone, 1, id))
        db.favoriteDao().add(FavoriteEntity(1L, MediaType.LIVE, before.getValue("One").id, 2, id))
        db.contentOrderDao().insertAll(listOf(ContentOrderEntity(1L, MediaType.LIVE, "all", gone, 0)))
        val show = db.seriesDao().searchList("Show", listOf(id), 5).single()
        val episode = db.seriesDao().episodesOnce(show.id).single()
        db.progressDao().save(PlaybackProgressEntity(1L, MediaType.EPISODE, episode.id, show.id, 5_000, 60_000))

        // In the second version, Gone and the series episode are dropped, Two's URL has changed
        // and One is unchanged.
        write("#EXTINF:-1 group-title=\"News\",One\nhttp://h/1", "#EXTINF:-1 group-title=\"News\",Two\nhttp://h/2b")
        // A local edit to One's sort order, which the resync must leave alone because One has not
        // changed.
        db.channelDao().setSortOrder(before.getValue("One").id, 99)
        repository.sync(id)

        val after = db.channelDao().snapshotAll(listOf(id), 10).associateBy { it.name }
        assertEquals(setOf("One", "Two"), after.keys)
        // Unchanged row: not rewritten (the local edit stands); changed row: same id, new URL.
        assertEquals(99, after.getValue("One").sortOrder)
        assertEquals(before.getValue("Two").id, after.getValue("Two").id)
        assertEquals("http://h/2b", after.getValue("Two").streamUrl)
        // Removing its only episode removes the show as well.
        assertEquals(0, db.seriesDao().countForSourceOnce(id))
        // Categories left empty, Old and Shows, are pruned.
        assertEquals(listOf("News"), db.categoryDao().forSourceOnce(id).map { it.name })
        // Their favourites, progress and custom order went with them.
        assertEquals(listOf(before.getValue("One").id), db.favoriteDao().getAllOnce().map { it.itemId })
        assertEquals(null, db.progressDao().get(1L, MediaType.EPISODE, episode.id))
        assertEquals(0, db.query("SELECT * FROM content_order", null).use { it.count })
        file.delete()
    }

    @Test
    fun categoriesALaterSyncAddsStartHiddenForProfilesThatHideNewCategories(): Unit = runBlocking {
        val file = File.createTempFile("list", ".m3u")
        file.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://h/1\n")
        val hiding = db.profileDao().insert(ProfileEntity(name = "Me"))
        val other = db.profileDao().insert(ProfileEntity(name = "Other"))
        val id = repository.addSource(SourceEntity(name = "File", type = SourceType.M3U, url = file.path), profileId = hiding)
        koin.get<SettingsRepository>().setHideNewCategoriesDefault(hiding, true)
        // The first sync adds News, which the assertion below shows is not hidden; only a category
        // added by a later sync is.
        repository.sync(id)

        // Appending a Films entry gives the second sync one new category.
        file.appendText("#EXTINF:-1 group-title=\"Films\",Two\nhttp://h/2\n")
        repository.sync(id)

        val store = koin.get<CustomizationStore>()
        val films = db.categoryDao().forSourceOnce(id).single { it.name == "Films" }
        // Films is hidden for the profile with the setting only; the other profile has nothing
        // hidden.
        assertEquals(setOf(CustomizeKeys.category(films)), store.observe(hiding, MediaType.LIVE).first().hiddenCategories)
        assertEquals(emptySet<String>(), store.observe(other, MediaType.LIVE).first().hiddenCategories)
        file.delete()
    }

    @Test
    fun splitsEpisodeNamesIntoShowSeasonAndEpisode() {
        // An SxxExx marker gives the show, the season, the episode and the trailing title.
        assertEquals(M3uSyncer.ParsedEpisode("River Town", 2, 11, "Floods"), M3uSyncer.parseM3uEpisode("River Town S02E11 Floods"))
        assertEquals(M3uSyncer.ParsedEpisode("Show", 3, 4, null), M3uSyncer.parseM3uEpisode("Show - 3x04"))
        // Without any marker the result is season 1, episode 0, and no title.
        assertEquals(M3uSyncer.ParsedEpisode("No Numbers", 1, 0, null), M3uSyncer.parseM3uEpisode("No Numbers"))
    }
}
