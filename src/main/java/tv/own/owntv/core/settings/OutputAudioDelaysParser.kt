/*
 * Exposes the companion's parse as a String-to-OutputAudioDelays function object, so it can be
 * passed where a function is expected.
 */
package tv.own.owntv.core.settings

import tv.own.owntv.core.player.OutputAudioDelays

internal class OutputAudioDelaysParser(
    private val receiver: OutputAudioDelays.Companion,
) : Function1<String, OutputAudioDelays> {
    override fun invoke(value: String): OutputAudioDelays = receiver.parse(value)
}
