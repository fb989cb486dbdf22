package tv.own.owntv.features.settings

import kotlinx.coroutines.flow.flowOf

// A negative id means no source is selected, so there is no startup channel.
internal inline fun SettingsViewModel.transformStartupChannel(sourceId: Long) =
    if (sourceId < 0) flowOf(null) else settings.startupChannel(sourceId)
