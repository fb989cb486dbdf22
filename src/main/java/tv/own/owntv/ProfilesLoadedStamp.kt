/*
 * Records a profiles-loaded Perf stamp on every call where profilesLoaded is true.
 */
package tv.own.owntv

import tv.own.owntv.core.util.Perf

internal fun stampProfilesLoaded(profilesLoaded: Boolean) {
    if (profilesLoaded) {
        Perf.stamp("profiles-loaded")
    }
}
