package tv.own.owntv.core.recording

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/** Recordings: the alarms, the capture engine and the manager over them. */
val recordingModule = module {
    single { RecordingScheduler(androidContext(), get()) }
    single { RecordingEngine(androidContext(), get(), get(), get(), get()) }
    single { RecordingManager(androidContext(), get(), get(), get(), get(), get(), get()) }
}
