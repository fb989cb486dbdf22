package tv.own.owntv.features.profiles

import tv.own.owntv.core.database.entity.ProfileEntity
import tv.own.owntv.core.profile.profileGateRequired as profileManagerGateRequired
import tv.own.owntv.core.profile.shellMayCompose as profileManagerShellMayCompose

/**
 * Whether the root section-shell nav-host may be composed. The profile list is
 * handed to the profile manager's decision only once it is [ProfileLoadState.Loaded];
 * any other state passes no profiles.
 */
internal fun shellMayCompose(
    profileState: ProfileLoadState,
    activeProfileId: Long?,
    authenticatedProfileId: Long?,
    gateRequired: Boolean,
): Boolean = profileManagerShellMayCompose(
    (profileState as? ProfileLoadState.Loaded)?.profiles,
    activeProfileId,
    authenticatedProfileId,
    gateRequired,
)

/** Whether the PIN prompt gate is required for [profiles], as decided by the profile manager. */
internal fun profileGateRequired(profiles: List<ProfileEntity>): Boolean =
    profileManagerGateRequired(profiles)
