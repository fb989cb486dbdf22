package tv.own.owntv.features.setup

import tv.own.owntv.core.parser.XtreamClient

/** Where the add-source form's HLS support test stands. */
internal sealed interface HlsTestUi {
    data object Idle : HlsTestUi
    data object Testing : HlsTestUi
    /** The probe ran; [test] is what the server declared and what the probe found. */
    class Complete(val test: XtreamClient.HlsTestResult) : HlsTestUi
    /** The probe could not run; [rawMessage] is the failure's own text. */
    class Failed(val rawMessage: String) : HlsTestUi
}
