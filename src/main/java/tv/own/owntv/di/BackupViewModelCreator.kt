/*
 * Supplies Koin with a factory that builds the backup settings BackupViewModel from four
 * dependencies looked up in the Scope handed to invoke.
 */
package tv.own.owntv.di

import androidx.lifecycle.ViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import tv.own.owntv.core.backup.BackupManager
import tv.own.owntv.core.companion.CompanionController
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.features.settings.BackupViewModel

internal class BackupViewModelCreator : Function2<Scope, ParametersHolder, ViewModel> {
    /**
     * Each argument is resolved with a null qualifier and no parameters, so the default
     * unqualified binding of that type is used, and Koin's get throws if none is declared.
     */
    override fun invoke(
        scope: Scope,
        it: ParametersHolder,
    ): ViewModel = BackupViewModel(
        backupManager = scope.get<BackupManager>(null as Qualifier?, null as Function0<ParametersHolder>?),
        profileDao = scope.get<ProfileDao>(null as Qualifier?, null as Function0<ParametersHolder>?),
        settings = scope.get<SettingsRepository>(null as Qualifier?, null as Function0<ParametersHolder>?),
        companion = scope.get<CompanionController>(null as Qualifier?, null as Function0<ParametersHolder>?),
    )
}
