/*
 * Declares a Koin module of three singletons (guide sync, the update manager and the shared HTTP
 * client), each resolving its dependencies from the container.
 */
package tv.own.owntv.di

import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.epg.EpgSourceStore
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.repository.EpgRepository
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.update.UpdateManager
import tv.own.owntv.features.panel.PanelGuideSync

val providerCompatModule = module {
  single { PanelGuideSync(get<SettingsRepository>(), get<SourceDao>(), get<EpgRepository>(), get<EpgSourceStore>(), androidContext()) }
  // The update manager gets its own OkHttpClient built from scratch, so interceptors added to the
  // shared client below do not apply to it.
  single { UpdateManager(androidContext(), OkHttpClient.Builder().addInterceptor(DisabledUpdateNetwork()).build(), get<SettingsRepository>()) }
  single {
    // Shared client with provider API requests serialized per host and metadata routing.
    HttpClient(
      get<OkHttpClient>()
        .newBuilder()
        .addInterceptor(XtreamRequestGate())
        .addInterceptor(PanelMetadataRoute())
        .build(),
    )
  }
}
