package tv.own.owntv.core.backup

import org.json.JSONObject

/** The install a backup was made on: a random id kept for the life of the install, and the model. */
data class DeviceIdentity(val installId: String, val model: String) {
    fun toJson(): JSONObject = JSONObject().put("installId", installId).put("model", model)

    companion object {
        fun fromJson(o: JSONObject?): DeviceIdentity? =
            o?.optString("installId")?.takeIf { it.isNotBlank() }?.let { DeviceIdentity(it, o.optString("model")) }

        /** A backup without an identity counts as made on this device. */
        fun sameDevice(a: DeviceIdentity?, b: DeviceIdentity?): Boolean = a == null || b == null || a.installId == b.installId
    }
}
