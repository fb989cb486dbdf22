/*
 * Overwrites QUICK_PINNED with the keys joined into one comma-separated string, so the list [a, b]
 * is saved as "a,b".
 */
package tv.own.owntv.core.settings

internal suspend fun androidx.datastore.preferences.core.MutablePreferences.setQuickPinnedKeysEdit(
    keys: List<String>,
) {
    this[SettingsRepository.Keys.QUICK_PINNED] = keys.joinToString(",")
}
