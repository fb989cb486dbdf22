package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.PlaybackEngines

/**
 * Deferred reference to the [PlaybackEngines]: resolves them from the
 * Koin scope of [callbacks] on each call.
 */
class PlaybackEnginesLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier? = null,
  private val parameters: (() -> ParametersHolder)? = null,
) : () -> PlaybackEngines {
  /**
   * Nothing is cached here: each call resolves again from the scope, so how the definition is
   * declared decides whether instances repeat.
   */
  @OptIn(org.koin.core.annotation.KoinInternalApi::class)
  override fun invoke(): PlaybackEngines = callbacks.getKoinScope().get(qualifier, parameters)
}
