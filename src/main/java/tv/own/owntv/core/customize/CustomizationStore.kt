package tv.own.owntv.core.customize

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.model.MediaType
import java.util.UUID

private val Context.customizationsStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_customizations")

/**
 * Every profile's customizations: one [SectionCustomizations] per profile and section, kept as a
 * JSON object in its own DataStore. Each write reads the current value and stores the changed copy
 * in one edit, so concurrent writes never drop each other.
 */
class CustomizationStore(context: Context) {
    private val store: DataStore<Preferences> = context.applicationContext.customizationsStore

    private fun key(profileId: Long, type: MediaType) = stringPreferencesKey("customize_${profileId}_${type.name}")

    /** The profile's customizations of [type], again on every change. */
    fun observe(profileId: Long, type: MediaType): Flow<SectionCustomizations> =
        store.data.map { decode(it[key(profileId, type)]) }.distinctUntilChanged()

    /** Replaces the profile's customizations of [type] with [change] applied to them. */
    suspend fun edit(profileId: Long, type: MediaType, change: (SectionCustomizations) -> SectionCustomizations) {
        store.edit { p ->
            val k = key(profileId, type)
            p[k] = encode(change(decode(p[k])))
        }
    }

    suspend fun setCategoryHidden(profileId: Long, type: MediaType, key: String, hidden: Boolean) =
        edit(profileId, type) { c ->
            c.copy(hiddenCategories = if (hidden) c.hiddenCategories + key else c.hiddenCategories - key)
        }

    /** A blank [name] drops the rename. */
    suspend fun renameCategory(profileId: Long, type: MediaType, key: String, name: String?) =
        edit(profileId, type) { c -> c.copy(categoryNames = c.categoryNames.with(key, name?.trim())) }

    suspend fun setCategoryOrder(profileId: Long, type: MediaType, keys: List<String>) =
        edit(profileId, type) { it.copy(categoryOrder = keys) }

    /** Adds a custom category named [name] at the top of the rail; returns its id. */
    suspend fun createCustomCategory(profileId: Long, type: MediaType, name: String): String {
        val id = "${type.name}:custom:${UUID.randomUUID()}"
        edit(profileId, type) { c ->
            c.copy(
                customCategories = c.customCategories + SectionCustomizations.CustomCategory(id, name.trim()),
                categoryOrder = if (c.categoryOrder.isEmpty()) c.categoryOrder else listOf(id) + c.categoryOrder,
            )
        }
        return id
    }

    /** Drops the custom category [id] with its rename, hidden flag and place in the order. */
    suspend fun deleteCustomCategory(profileId: Long, type: MediaType, id: String) =
        edit(profileId, type) { c ->
            c.copy(
                customCategories = c.customCategories.filterNot { it.id == id },
                categoryNames = c.categoryNames - id,
                hiddenCategories = c.hiddenCategories - id,
                categoryOrder = c.categoryOrder - id,
                movedFromOrigin = c.movedFromOrigin.filterValues { it != id },
            )
        }

    /** Hides the item [key] (remembering [name] for the hidden list) or shows it again. */
    suspend fun setItemHidden(profileId: Long, type: MediaType, key: String, hidden: Boolean, name: String = "") =
        edit(profileId, type) { c -> c.copy(hiddenItems = if (hidden) c.hiddenItems + (key to name) else c.hiddenItems - key) }

    /** Applies each rename of [names]; a blank or null name drops the item's rename. */
    suspend fun renameItems(profileId: Long, type: MediaType, names: Map<String, String?>) =
        edit(profileId, type) { c ->
            c.copy(itemNames = names.entries.fold(c.itemNames) { m, (k, v) -> m.with(k, v?.trim()) })
        }

    /** Records that the item [key] was moved out of the category [origin]; a null [origin] forgets it. */
    suspend fun setMovedFrom(profileId: Long, type: MediaType, key: String, origin: String?) =
        edit(profileId, type) { c -> c.copy(movedFromOrigin = c.movedFromOrigin.with(key, origin)) }

    /**
     * Restores the category [categoryKey] as the provider gave it: shown, with its own name, and
     * its [itemKeys] shown, with their own names and back in it.
     */
    suspend fun restoreCategory(profileId: Long, type: MediaType, categoryKey: String, itemKeys: Set<String>) =
        edit(profileId, type) { c ->
            c.copy(
                hiddenCategories = c.hiddenCategories - categoryKey,
                categoryNames = c.categoryNames - categoryKey,
                hiddenItems = c.hiddenItems - itemKeys,
                itemNames = c.itemNames - itemKeys,
                movedFromOrigin = c.movedFromOrigin.filterValues { it != categoryKey },
            )
        }

    /** The channel [key]'s guide shift in minutes; null or 0 drops it. */
    suspend fun setEpgShift(profileId: Long, key: String, minutes: Int?) =
        edit(profileId, MediaType.LIVE) { c ->
            c.copy(epgShifts = c.epgShifts.with(key, minutes?.takeIf { it != 0 }?.toString()))
        }

    /** The guide channel id the user matched to the channel [key]; null drops the match. */
    suspend fun setEpgMatch(profileId: Long, key: String, epgChannelId: String?) =
        edit(profileId, MediaType.LIVE) { c -> c.copy(epgMatches = c.epgMatches.with(key, epgChannelId)) }

    private fun Map<String, String>.with(key: String, value: String?): Map<String, String> =
        if (value.isNullOrEmpty()) this - key else this + (key to value)

    private fun decode(json: String?): SectionCustomizations {
        if (json.isNullOrEmpty()) return SectionCustomizations()
        val o = JSONObject(json)
        fun map(name: String): Map<String, String> = o.optJSONObject(name)?.let { m ->
            m.keys().asSequence().associateWith { m.getString(it) }
        } ?: emptyMap()
        fun list(name: String): List<String> = o.optJSONArray(name)?.let { a ->
            List(a.length()) { a.getString(it) }
        } ?: emptyList()
        val customs = o.optJSONArray("customCategories")?.let { a ->
            List(a.length()) { a.getJSONObject(it).let { c -> SectionCustomizations.CustomCategory(c.getString("id"), c.getString("name")) } }
        } ?: emptyList()
        return SectionCustomizations(
            hiddenItems = map("hiddenItems"),
            itemNames = map("itemNames"),
            categoryNames = map("categoryNames"),
            hiddenCategories = list("hiddenCategories").toSet(),
            customCategories = customs,
            movedFromOrigin = map("movedFromOrigin"),
            categoryOrder = list("categoryOrder"),
            epgShifts = map("epgShifts"),
            epgMatches = map("epgMatches"),
        )
    }

    private fun encode(c: SectionCustomizations): String = JSONObject()
        .put("hiddenItems", JSONObject(c.hiddenItems))
        .put("itemNames", JSONObject(c.itemNames))
        .put("categoryNames", JSONObject(c.categoryNames))
        .put("hiddenCategories", JSONArray(c.hiddenCategories.toList()))
        .put("customCategories", JSONArray(c.customCategories.map { JSONObject().put("id", it.id).put("name", it.name) }))
        .put("movedFromOrigin", JSONObject(c.movedFromOrigin))
        .put("categoryOrder", JSONArray(c.categoryOrder))
        .put("epgShifts", JSONObject(c.epgShifts))
        .put("epgMatches", JSONObject(c.epgMatches))
        .toString()
}
