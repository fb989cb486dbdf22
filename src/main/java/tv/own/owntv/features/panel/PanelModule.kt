package tv.own.owntv.features.panel

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository

/** The panel's guide sync, started with the application and read by [PanelGuideStatus]. */
val panelModule = module {
    single { PanelGuideSync(get<SettingsRepository>(), get<SourceDao>(), get<EpgRepository>(), get<EpgSourceStore>(), androidContext()) }
}
