package tv.own.owntv

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import tv.own.owntv.player.HeroPreviewEngine

/**
 * Deferred reference to the [HeroPreviewEngine]: resolves it from the
 * Koin scope of [callbacks] on each call.
 */
class HeroPreviewEngineLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier? = null,
  private val parameters: (() -> ParametersHolder)? = null,
) : () -> HeroPreviewEngine {
  /**
   * Nothing is cached here: each call resolves again from the scope, so how the definition is
   * declared decides whether instances repeat.
   */
  @OptIn(org.koin.core.annotation.KoinInternalApi::class)
  override fun invoke(): HeroPreviewEngine = callbacks.getKoinScope().get(qualifier, parameters)
}
