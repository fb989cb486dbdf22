package tv.own.owntv.core.player

import android.app.ActivityManager
import android.content.Context

/** How many bytes of media the player may hold in memory on this device. */
data class PlayerBudget(val maxBufferBytes: Long) {
    companion object {
        private const val MIB = 1024L * 1024L

        /** A quarter of the app's heap, between 32 and 256 MiB; 32 MiB on a low-RAM device. */
        fun of(context: Context): PlayerBudget {
            val am = context.getSystemService(ActivityManager::class.java)
            if (am == null || am.isLowRamDevice) return PlayerBudget(32 * MIB)
            return PlayerBudget((am.largeMemoryClass * MIB / 4).coerceIn(32 * MIB, 256 * MIB))
        }
    }
}
