/*
 * Declares the preferences DataStore in which OwnTVClientId persists its generated client id.
 */
@file:JvmName("OwnTVClientIdKt")

package tv.own.owntv.core.metadata

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.ownTvClientIdStore by preferencesDataStore(name = "owntv_client_id")
