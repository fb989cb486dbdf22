package tv.own.owntv.features.live

import tv.own.owntv.features.shell.LongMapCollector

/** The collector of [LiveViewModelSpecialMap11]: each value as a Long, as [LongMapCollector] converts it. */
typealias LiveViewModelSpecialMap11Collector<T> = LongMapCollector<T>
