/*
 * Registers one shared profile manager and the two profile screens' ViewModels, which are built by
 * factories.
 */
package tv.own.owntv.core.profile

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.ProfileGateSessionViewModelFactory
import tv.own.owntv.di.ProfilesViewModelFactory
import tv.own.owntv.features.profiles.ProfileGateSessionViewModel
import tv.own.owntv.features.profiles.ProfilesViewModel

/** The profile manager and the profile screens' ViewModels. */
val profileModule = module {
    // Koin resolves each get() by its parameter's type, so every DAO and the settings repository
    // must be declared in the container.
    single { ProfileManager(androidContext(), get(), get(), get(), get(), get(), get()) }
    viewModel { ProfilesViewModelFactory()(this, it) as ProfilesViewModel }
    viewModel { ProfileGateSessionViewModelFactory()(this, it) as ProfileGateSessionViewModel }
}
