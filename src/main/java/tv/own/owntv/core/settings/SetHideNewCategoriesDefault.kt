/*
 * Writes a per-profile flag under a key built from the profile id, so profile 7 uses
 * "hide_new_categories_7" and profiles stay separate.
 */
package tv.own.owntv.core.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal class SetHideNewCategoriesDefault(
    private val profileId: Long,
    private val hidden: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[booleanPreferencesKey("hide_new_categories_$profileId")] = hidden
    }
}
