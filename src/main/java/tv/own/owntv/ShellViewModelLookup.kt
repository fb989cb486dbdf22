package tv.own.owntv

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.viewmodel.resolveViewModel
import tv.own.owntv.features.shell.ShellViewModel

/**
 * Deferred reference to the [ShellViewModel] the activity owns: resolves
 * it from the activity's view-model store and Koin scope on each call.
 */
class ShellViewModelLookup(
  private val activity: ComponentActivity,
  private val qualifier: Qualifier? = null,
  private val extrasProducer: (() -> CreationExtras?)? = null,
  private val parameters: (() -> ParametersHolder)? = null,
) : () -> ShellViewModel {
  @OptIn(org.koin.core.annotation.KoinInternalApi::class)
  override fun invoke(): ShellViewModel {
    val store = activity.viewModelStore
    // Fall back to the activity's default creation extras.
    val extras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    val scope = activity.getKoinScope()
    // Unlike the other lookups, the instance is kept in the activity's view-model store, so
    // repeated calls return the same one until that store is cleared. The null key leaves the key
    // to the default.
    return resolveViewModel(ShellViewModel::class, store, null, extras, qualifier, scope, parameters)
  }
}
