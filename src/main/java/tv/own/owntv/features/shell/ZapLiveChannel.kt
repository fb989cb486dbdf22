package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

/** Zaps the Live list by the given step via [LiveViewModel.zap]. */
internal class ZapLiveChannel(private val liveVm: LiveViewModel) : (Int) -> Unit { override fun invoke(index: Int) = liveVm.zap(index) }
