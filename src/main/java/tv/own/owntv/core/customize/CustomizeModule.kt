package tv.own.owntv.core.customize

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** The customizations store that every section reads, and the customize screens' ViewModels. */
val customizeModule = module {
    single { CustomizationStore(androidContext()) }
}
