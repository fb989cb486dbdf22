package tv.own.owntv.features.live

import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.live.LiveKey

/**
 * Pick the keys whose customization state to wipe so the category
 * renders fresh:
 *  - On a Folder, the channel-level keys of every channel in the
 *    folder's manual snapshot.
 *  - Anywhere else, the stable item keys stored for this context.
 */
suspend fun categoryRestorePlan(
    key: LiveKey,
    model: LiveViewModel,
    pid: Long,
    contextKey: String,
): Set<String> = when (key) {
    is LiveKey.Folder -> model.channelDao
        .snapshotByCategoryManual(
            key.id,
            pid,
            contextKey,
            Int.MAX_VALUE,
        )
        .mapTo(HashSet()) { CustomizeKeys.channel(it) }

    else -> model.customCategoryDao.stableItemKeys(pid, contextKey).toSet()
}
