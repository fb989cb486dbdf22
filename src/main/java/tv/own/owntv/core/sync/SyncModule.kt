package tv.own.owntv.core.sync

import okhttp3.OkHttpClient
import org.koin.dsl.module
import tv.own.owntv.core.network.HttpClient
import tv.own.owntv.core.parser.M3uParser
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.repository.SourceRepository
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.core.stalker.StalkerAuth
import tv.own.owntv.core.stalker.StalkerClient
import tv.own.owntv.core.stalker.StreamUrlResolver
import tv.own.owntv.di.XtreamRequestGate

/**
 * The provider clients, the syncers and the source repository. Needs databaseModule and the app's
 * OkHttpClient (networkModule), backupModule, coreModule's settings and customizeModule; provider API requests are serialized per server by [XtreamRequestGate].
 */
val syncModule = module {
    single { HttpClient(get<OkHttpClient>().newBuilder().addInterceptor(XtreamRequestGate()).build()) }
    single { M3uParser() }
    single { XtreamClient(get()) }
    single { StalkerClient(get()) }
    single { SourceTester(get(), get(), get()) }
    single { M3uSyncer(get(), get(), get(), get(), get(), get()) }
    single { SyncSupport(get(), get(), get(), get()) }
    single { BulkInsertHelper() }
    single { XtreamSyncer(get(), get(), get()) }
    single { StalkerAuth(get()) }
    single { StreamUrlResolver(get(), get()) }
    single { StalkerSyncer(get(), get(), get(), get(), get()) }
    single { SyncManager(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { SourceRepository(get(), get(), get()) }
    single { ImportFinalizer(get(), get(), get(), get()) }
}
