/*
 * Passes the loaded profile id, which may be null, straight to the gate session's
 * invalidateIfNotProfile.
 */
package tv.own.owntv

import tv.own.owntv.features.profiles.ProfileGateSessionViewModel

internal fun invalidateGateSession(gateSession: ProfileGateSessionViewModel, loadedProfileId: Long?) {
    gateSession.invalidateIfNotProfile(loadedProfileId)
}
