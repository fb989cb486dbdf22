/*
 * Profile loading is either still Loading or Loaded with the fetched profiles.
 */
package tv.own.owntv.features.profiles

import tv.own.owntv.core.database.entity.ProfileEntity

sealed interface ProfileLoadState {
    data object Loading : ProfileLoadState

    data class Loaded(val profiles: List<ProfileEntity>) : ProfileLoadState
}
