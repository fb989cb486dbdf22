/*
 * Callback form of a Compose int state: each call overwrites the poster index.
 */
package tv.own.owntv.features.home

import androidx.compose.runtime.MutableIntState

internal class PosterIndexSetter(
    private val posterIndex: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        posterIndex.intValue = it
    }
}
