package tv.own.owntv.features.live

import tv.own.owntv.features.shell.LongMapCollector

/** The collector of [LongMapFlow]: each value as a Long, as [LongMapCollector] converts it. */
typealias LongMapFlowCollector<T> = LongMapCollector<T>
