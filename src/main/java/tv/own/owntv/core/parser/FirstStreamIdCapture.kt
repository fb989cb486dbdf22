package tv.own.owntv.core.parser

import kotlin.jvm.internal.Ref

// Captures the id of the first live stream and stops the scan.
internal class FirstStreamIdCapture(private val first: Ref.ObjectRef<String?>) : suspend (XtLiveStream) -> Unit {
    override suspend fun invoke(it: XtLiveStream) {
        if (first.element == null) {
            first.element = it.streamId
            // Thrown only after the id is stored, so the caller can stop reading early.
            throw XtreamClient.StopStreaming()
        }
    }
}
