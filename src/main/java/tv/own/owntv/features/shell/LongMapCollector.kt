package tv.own.owntv.features.shell

// Collector that converts each value to Long before emitting downstream
class LongMapCollector<T>(private val downstream: kotlinx.coroutines.flow.FlowCollector<Long>) :
    kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Non-Number values throw ClassCastException. Fractional values are truncated toward zero.
        downstream.emit((value as Number).toLong())
    }
}
