package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.OwnTVPlayer

/**
 * Deferred reference to the [OwnTVPlayer]: resolves it from the Koin
 * scope of [callbacks] on each call.
 */
class OwnTVPlayerLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier? = null,
  private val parameters: (() -> ParametersHolder)? = null,
) : () -> OwnTVPlayer {
  /**
   * Nothing is cached here: each call resolves again from the scope, so how the definition is
   * declared decides whether instances repeat.
   */
  @OptIn(org.koin.core.annotation.KoinInternalApi::class)
  override fun invoke(): OwnTVPlayer = callbacks.getKoinScope().get(qualifier, parameters)
}
