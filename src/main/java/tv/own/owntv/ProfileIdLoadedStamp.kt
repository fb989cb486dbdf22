/*
 * Records a profile-id-loaded Perf stamp on each call with a non-null id.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal fun stampProfileIdLoaded(loadedProfileId: Long?) {
    loadedProfileId?.let { Perf.stamp("profile-id-loaded") }
}
