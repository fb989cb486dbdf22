package tv.own.owntv.core.sync.local

import org.json.JSONObject

/**
 * Another install of the app on the LAN that this one has paired with: [address] (host:port) is
 * where its sync server answers, empty when only it reaches this one; [token] proves the pairing.
 */
data class PairedDevice(val id: String, val name: String, val address: String, val token: String, val lastSyncAt: Long = 0) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("address", address)
        .put("token", token).put("lastSyncAt", lastSyncAt)

    companion object {
        fun fromJson(o: JSONObject) = PairedDevice(o.getString("id"), o.getString("name"), o.optString("address"), o.getString("token"), o.optLong("lastSyncAt"))
    }
}
