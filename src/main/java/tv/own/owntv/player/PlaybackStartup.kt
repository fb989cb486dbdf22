package tv.own.owntv.player

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tv.own.owntv.core.CoreBuildInfo
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.timeshift.TimeshiftStorage

/**
 * Process-wide playback wiring, started once. Each collector runs for the lifetime of the given
 * scope and shadows global settings into app-wide singletons, not per-player state.
 */
object PlaybackStartup {
    /** The sound delay for the audio output in use plus Audio sync's, which every ExoPlayer's audio clock is shifted by. */
    val audioDelay = AudioDelayClock()

    /**
     * Each launch is its own coroutine, so migrations and timeshift clearing run alongside the
     * collectors; nothing waits for migrations before settings are first read.
     */
    fun start(context: Context, scope: CoroutineScope, settings: SettingsRepository) {
        val snapshot = PlaybackSettings.of(settings)

        // Forward night mode and volume levelling changes to the process-global audio dynamics.
        scope.launch {
            snapshot
                .collect {
                    // A null value leaves night mode and levelling as they were rather than
                    // resetting them.
                    if (it == null) return@collect
                    AudioDynamics.setNightMode(it.nightMode)
                    AudioDynamics.setLevelling(it.volumeLevelling)
                }
        }

        // The shared audio clock follows the delay set for the audio output in use, shifted by Audio sync.
        scope.launch {
            combine(snapshot.stateIn(scope).outputAudioDelayMs(context), settings.audioDelayMs, Int::plus).collect { audioDelay.delayMs = it }
        }

        // Choosing a Surround mode lifts a stereo latch, so more than stereo gets another try.
        scope.launch { settings.surroundMode.distinctUntilChanged().collect { AudioOutputPolicy.clearLatch() } }

        // Diagnostics logging stays on in debug and diagnostic builds.
        scope.launch {
            settings.detailedDiagnostics.collect { detailed ->
                LiveDiagnosticsLog.setEnabled(
                    detailed || CoreBuildInfo.debug || CoreBuildInfo.diagnosticBuild,
                )
            }
        }

        // One-time settings migrations.
        scope.launch { settings.runOneTimeMigrations() }

        // Clear timeshift segments left over from a previous session.
        scope.launch { TimeshiftStorage.clearAll(context) }
    }
}
