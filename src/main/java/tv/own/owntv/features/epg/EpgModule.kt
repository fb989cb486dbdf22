package tv.own.owntv.features.epg

import org.koin.dsl.module
import tv.own.owntv.di.GuideReaderFactory

/** The guide grid's reader. Needs LiveEpgReader (liveModule), the EPG DAOs and the EPG source store. */
val epgModule = module {
    single(definition = GuideReaderFactory())
}
