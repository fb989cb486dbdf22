@file:JvmName("UserDataResolverKt")

package tv.own.owntv.core.backup

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate gives one DataStore per process for this file name, since DataStore does
 * not allow two active instances on the same file.
 */
val Context.pendingStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_pending_userdata")

/**
 * Holds the pending entries as one serialized JSON array string.
 */
val PENDING_KEY = stringPreferencesKey("entries")

/**
 * Group the user-data [rows] whose kind is in [kinds] by (kind, profile, type) into id-level
 * DELETE batches. Item ids are de-duplicated per group and split into batches of at most
 * [chunk] ids.
 */
fun snapshotPurgeBatches(
    rows: List<SnapshotRow>,
    kinds: Set<String>,
    chunk: Int = 900,
): List<SnapshotPurgeBatch> =
    rows
        .filter { it.kind in kinds }
        .groupBy { Triple(it.kind, it.profileId, it.type) }
        .flatMap { (key, group) ->
            group.map { it.itemId }.distinct().chunked(chunk).map { ids ->
                SnapshotPurgeBatch(key.first, key.second, key.third, ids)
            }
        }
