package tv.own.owntv.core.metadata

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The metadata service: the anonymous client id it is asked with, and the repository. */
val metadataModule = module {
    single { OwnTVClientId(androidContext()) }
    single { MetadataRepository(get(), get(), get(), get()) }
}
