package tv.own.owntv.features.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.live.ConnectionLimits
import tv.own.owntv.core.live.ProbeProgress
import tv.own.owntv.core.repository.SourceTester
import tv.own.owntv.features.settings.SourceTestUi
import tv.own.owntv.player.LiveEnginePool
import tv.own.owntv.player.LivePreviewEngine
import tv.own.owntv.player.OwnTVPlayer

/** Builds a source from the form and runs a one-shot test on it. */
private fun CoroutineScope.runSourceTest(
    current: SourceEntity?,
    ua: MutableState<String>,
    referer: MutableState<String>,
    kind: MutableState<SourceKind>,
    name: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    m3uUrl: MutableState<String>,
    portal: MutableState<String>,
    mac: MutableState<String>,
    serial: MutableState<String>,
    did: MutableState<String>,
    did2: MutableState<String>,
    sig: MutableState<String>,
    sourceTest: MutableState<SourceTestUi?>,
    sourceTester: SourceTester,
) {
    val source = formSource(
        current, ua, referer, kind, name, server, username, password,
        m3uUrl, portal, mac, serial, did, did2, sig,
    )
    // The label is fixed here, so later edits to the name do not relabel this test's result.
    val label = name.value.ifBlank { source.url }
    sourceTest.value = SourceTestUi.Running(label)
    launch {
        val result = sourceTester.test(source)
        // A dismissed test (null state) is not brought back.
        if (sourceTest.value != null) {
            sourceTest.value = SourceTestUi.Done(label, result)
        }
    }
}

/** Measures the source's connection limit, then runs a source test on it. */
private fun CoroutineScope.runConnectionMeasurement(
    current: SourceEntity?,
    name: MutableState<String>,
    measureJob: MutableState<Job?>,
    connectionLimits: ConnectionLimits,
    sourceTester: SourceTester,
    player: OwnTVPlayer,
    livePreview: LivePreviewEngine,
    enginePool: LiveEnginePool,
    sourceTest: MutableState<SourceTestUi?>,
) {
    // An unsaved source has nothing to measure; this returns without cancelling the running job or
    // touching the UI state.
    val source = current ?: return
    val label = name.value.ifBlank { source.url }
    val previous = measureJob.value
    // Cancelling the earlier job keeps only one measurement running, so two probes never compete
    // for connections or overwrite each other's progress.
    previous?.cancel()
    measureJob.value = launch {
        // Stop all playback before probing.
        runCatching { player.stop() }
        // Each stop is wrapped on its own, so one failure neither skips the others nor aborts the
        // measurement.
        runCatching { livePreview.stop() }
        runCatching { enginePool.releaseAll() }
        sourceTest.value = SourceTestUi.Measuring(label, ProbeProgress(1, 1, 4))
        // Progress updates only while the state is still Measuring, so a dismissed (null) test is
        // not brought back by a late callback.
        val measuredLimit = connectionLimits.measureAndStore(source, true) { progress ->
            if (sourceTest.value is SourceTestUi.Measuring) {
                sourceTest.value = SourceTestUi.Measuring(label, progress)
            }
        }
        val playback = sourceTester.test(source)
        if (sourceTest.value != null) {
            sourceTest.value = SourceTestUi.Done(
                label = label,
                result = playback,
                measuredLimit = measuredLimit,
            )
        }
    }
}
