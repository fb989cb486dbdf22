/*
 * Handles each emitted profile id by logging it with the current Android TV home setting, then
 * asking the launcher integration repository to refresh that profile when the setting allows.
 */
package tv.own.owntv.features.shell

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

internal class ActiveProfileCollector(
  private val model: ShellViewModel,
  private val scope: CoroutineScope,
) : FlowCollector<Long> {
  override suspend fun emit(value: Long) {
    val androidTvHomeEnabled = model.settings.androidTvHomeEnabled.first()
    Log.d("OwnTVHome", "activeProfileChanged profile=$value androidTvHomeEnabled=$androidTvHomeEnabled")
    // Negative ids end the emission before any refresh.
    if (value < 0L) return
    val enabled = model.settings.androidTvHomeEnabled.first()
    if (!enabled) return
    // Failures while refreshing the launcher profile are ignored.
    runCatching { model.launcherIntegrationRepository.refreshProfile(value, true) }
  }
}
