/*
 * Sets contentReady and stamps destination-ready only on the first true signal; later calls do
 * nothing.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal fun MainActivity.markDestinationReady(ready: Boolean) {
    if (ready && !contentReady) {
        contentReady = true
        Perf.stamp("destination-ready")
    }
}
