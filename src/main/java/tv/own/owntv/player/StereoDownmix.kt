package tv.own.owntv.player

import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix

/**
 * Stereo downmix matrices for 1 to 8 channel audio, for media3's [ChannelMixingAudioProcessor].
 * Each entry is (input channel -> left gain, right gain).
 */
internal object StereoDownmix {

    private const val H = 0.7071f      // 1/sqrt(2): the usual -3 dB for a panned-mono channel

    /**
     * Pairs flatten to left, right per input channel, one row each, so 5.1 becomes 12
     * coefficients.
     */
    private val FL = 1f to 0f          // front left
    private val FR = 0f to 1f          // front right
    private val FC = H to H            // front center -> both sides
    private val LFE = 0.5f to 0.5f     // low-frequency effects -> both sides
    private val BL = H to 0f           // back left
    private val BR = 0f to H           // back right
    private val BC = 0.5f to 0.5f      // back center -> both sides
    private val SL = H to 0f           // side surround left  (8 channel)
    private val SR = 0f to H           // side surround right (8 channel)

    /** Per-channel (left, right) gains for an input of [channels] channels. */
    private fun layout(channels: Int): List<Pair<Float, Float>> = when (channels) {
        1 -> listOf(H to H)                                                   // mono -> center
        2 -> listOf(FL, FR)
        3 -> listOf(FL, FR, FC)
        4 -> listOf(FL, FR, BL, BR)                                           // quad (no center)
        5 -> listOf(FL, FR, FC, BL, BR)
        // Gains are not normalised: the 5.1 left output sums 1 + 0.7071 + 0.5 + 0.7071 = 2.914 at
        // full scale.
        6 -> listOf(FL, FR, FC, LFE, BL, BR)                                  // 5.1
        7 -> listOf(FL, FR, FC, LFE, BL, BR, BC)                              // 6.1
        // 7.1
        else -> listOf(FL, FR, FC, LFE, BL, BR, SL, SR)
    }

    /** One stereo downmix matrix for each input channel count from 1 to 8. */
    fun matrices(): List<ChannelMixingMatrix> = (1..8).map { n ->
        ChannelMixingMatrix(n, 2, layout(n).flatMap { it.toList() }.toFloatArray())
    }

    /** A processor holding all of [matrices]. */
    fun processor(): ChannelMixingAudioProcessor = ChannelMixingAudioProcessor().apply {
        // Input with a channel count outside 1 to 8 has no matrix here.
        matrices().forEach(::putChannelMixingMatrix)
    }
}
