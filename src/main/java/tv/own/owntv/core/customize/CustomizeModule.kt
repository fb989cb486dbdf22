package tv.own.owntv.core.customize

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.CustomizeViewModelCreator
import tv.own.owntv.features.customize.CustomizeViewModel

/** The customizations store that every section reads, and the customize screens' ViewModels. */
val customizeModule = module {
    single { CustomizationStore(androidContext()) }
    viewModel { CustomizeViewModelCreator()(this, it) as CustomizeViewModel }
}
