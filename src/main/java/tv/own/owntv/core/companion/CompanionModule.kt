package tv.own.owntv.core.companion

import org.koin.dsl.module

/** The one companion web server that the setup, backup and background screens share. */
val companionModule = module {
    single { CompanionController() }
}
