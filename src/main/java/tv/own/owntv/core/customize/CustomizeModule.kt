package tv.own.owntv.core.customize

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.CustomizeItemsViewModelCreator
import tv.own.owntv.di.CustomizeViewModelCreator
import tv.own.owntv.features.customize.CustomizeItemsViewModel
import tv.own.owntv.features.customize.CustomizeViewModel

/** The customizations store that every section reads, and the customize screens' ViewModels (the items one needs backupModule). */
val customizeModule = module {
    single { CustomizationStore(androidContext()) }
    viewModel { CustomizeViewModelCreator()(this, it) as CustomizeViewModel }
    viewModel { CustomizeItemsViewModelCreator()(this, it) as CustomizeItemsViewModel }
}
