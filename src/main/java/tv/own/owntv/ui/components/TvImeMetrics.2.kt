package tv.own.owntv.ui.components

import androidx.compose.runtime.compositionLocalOf

/**
 * Defaults to null, so readers outside a provider must handle no watcher.
 */
val LocalTvImeWatcher = compositionLocalOf<TvImeWatcher?> { null }
/**
 * Without a provider, readers get a default-constructed TvImeMetrics.
 */
val LocalTvImeMetrics = compositionLocalOf { TvImeMetrics() }
