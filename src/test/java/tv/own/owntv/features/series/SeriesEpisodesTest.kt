package tv.own.owntv.features.series

import androidx.lifecycle.viewModelScope
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.metadata.MetadataServer
import standin.provider.ProviderServer
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.OwnTVDatabase
import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.SourceType
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.di.allModules
import tv.own.owntv.drainStores
import tv.own.owntv.until

/** An open series through SeriesViewModel as Koin builds it, with the provider and metadata stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SeriesEpisodesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val provider = ProviderServer.start(0, File("stubs/standin/provider/data"))
    private val metadata = MetadataServer(0, "standin-key").start()
    private val db = Room.inMemoryDatabaseBuilder(app, OwnTVDatabase::class.java).allowMainThreadQueries().build()
    private val koin = startKoin {
        androidContext(app)
        modules(allModules + module { single { db } })
    }.koin
    private var vm: SeriesViewModel? = null

    @After
    fun close() { vm?.viewModelScope?.cancel(); drainStores(); stopKoin(); db.close(); provider.stop(); metadata.stop() }


    @Test
    fun openingASeriesListsTheSeasonEpisodesWithTheirMetadata() {
        val source = runBlocking {
            val profile = db.profileDao().insert(ProfileEntity(name = "P"))
            val repository = koin.get<SourceRepository>()
            val id = repository.addSource(SourceEntity(name = "X", type = SourceType.XTREAM, url = provider.baseUrl(), username = "demo", password = "secret"), profile)
            repository.sync(id)
            koin.get<SettingsRepository>().apply {
                setActiveProfile(profile)
                setMetadataServerUrl(metadata.baseUrl)
                setMetadataMode(MetadataMode.PROVIDER_FIRST)
                setTmdbApiKey("standin-key")
            }
            koin.get<CustomizationStore>().edit(profile, MediaType.SERIES) { SectionCustomizations() }
            id
        }
        val model = koin.get<SeriesViewModel>().also { vm = it }
        val river = runBlocking { db.seriesDao().searchList("River Town", listOf(source), 5).single() }
        model.openSeries(river)
        until { model.selectedSeason.value == 1 && model.seasonEpisodes.value.size == 2 }
        assertEquals(listOf("Pilot", "The Bridge"), model.seasonEpisodes.value.map { it.title })

        // The cached metadata first (none yet), then the season fetched from the metadata stand-in.
        until { model.episodeMeta.value.size == 2 }
        val meta = model.seasonEpisodes.value.map { model.episodeMeta.value.getValue(it.id) }
        assertEquals(listOf(2018, 2018), meta.map { it.year })

        model.selectSeason(2)
        until { model.episodeMeta.value.keys == model.seasonEpisodes.value.map { it.id }.toSet() && model.seasonEpisodes.value.size == 1 }
    }
}
