package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

/** Referência ao `zap` do LiveViewModel. */
fun zapReference(liveVm: LiveViewModel) = liveVm::zap
