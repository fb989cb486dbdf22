package tv.own.owntv.core.backup

import java.io.File

/**
 * Reads a backup and reports which sections it contains, whether it is an
 * encrypted container, whether it carries crypto data, and whether its captured
 * [DeviceIdentity] differs from the current device's. Any failure is returned
 * as a failed [Result].
 */
internal suspend fun readSections(
    file: File,
    manager: BackupManager,
    password: String?,
): Result<BackupManager.Inspection> = runCatching {
    val sealed = isSealedContainer(file)
    val root = manager.readBackup(file, password).first
    // The insertion-ordered set keeps first-seen order, so repeated kinds add their section only
    // once.
    val sections = linkedSetOf<BackupManager.Section>()
    // Customize counts when any of its optional families is present and non-empty.
    if (root.has("sources")) sections += BackupManager.Section.SOURCES
    // Empty objects do not count, and tmdbOverrides counts only when present and not blank.
    val hasCustomize =
        (root.optJSONObject("customizations")?.keys()?.hasNext() == true) ||
        (root.optJSONObject("homeConfigs")?.keys()?.hasNext() == true) ||
        (root.optJSONObject("hideNewCategories")?.keys()?.hasNext() == true) ||
        root.optString("tmdbOverrides").isNotBlank()
    if (hasCustomize) sections += BackupManager.Section.CUSTOMIZE
    if (root.optJSONObject("settings")?.keys()?.hasNext() == true) sections += BackupManager.Section.SETTINGS
    root.optJSONArray("userData")?.let { arr ->
        for (i in 0 until arr.length()) {
            // A userData element that is not an object throws and fails the whole Result; unknown
            // or missing kinds are skipped.
            when (arr.getJSONObject(i).optString("kind")) {
                "fav" -> sections += BackupManager.Section.FAVORITES
                "his" -> sections += BackupManager.Section.HISTORY
                "prog" -> sections += BackupManager.Section.RESUME
                "member", "sort", "order" -> sections += BackupManager.Section.MANUAL_REORDER
            }
        }
    }
    // A backup without any known section is rejected.
    check(sections.isNotEmpty()) { "backup_invalid" }
    val sameOrigin = DeviceIdentity.sameDevice(
        DeviceIdentity.fromJson(root.optJSONObject("device")),
        manager.settings.deviceIdentity(),
    )
    // The last flag is negated, so it is true when the backup came from another device.
    BackupManager.Inspection(sections, root.has("crypto"), sealed, !sameOrigin)
}
