package tv.own.owntv.features.epg

import kotlinx.coroutines.flow.FlowCollector

// Emits the sum of the latest value from each combined flow.
internal val EpgCombineSum: suspend FlowCollector<Int>.(Array<Int>) -> Unit = { arr ->
    emit(arr.sum())
}
