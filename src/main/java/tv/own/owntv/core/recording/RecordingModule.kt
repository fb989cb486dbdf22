package tv.own.owntv.core.recording

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import tv.own.owntv.di.RecordingsViewModelDefinition
import tv.own.owntv.features.recordings.RecordingsViewModel

/** Recordings: the alarms, the capture engine, the manager over them and the page's model. */
val recordingModule = module {
    single { RecordingScheduler(androidContext(), get()) }
    single { RecordingEngine(androidContext(), get(), get(), get(), get()) }
    single { RecordingManager(androidContext(), get(), get(), get(), get(), get(), get()) }
    viewModel { RecordingsViewModelDefinition()(this, it) as RecordingsViewModel }
}
