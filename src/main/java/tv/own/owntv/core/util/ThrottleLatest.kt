package tv.own.owntv.core.util

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform

/**
 * The first value passes at once; after that at most one value per [periodMs], always the newest,
 * and the last value is never dropped.
 */
fun <T> Flow<T>.throttleLatest(periodMs: Long = 300L): Flow<T> =
    conflate().transform {
        emit(it)
        delay(periodMs)
    }
