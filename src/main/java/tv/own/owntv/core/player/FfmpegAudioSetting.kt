package tv.own.owntv.core.player

import android.content.Context

/**
 * "Audio ffmpeg" global setting, persisted in a local SharedPreferences file so it
 * can be read synchronously. OFF by default.
 */
object FfmpegAudioSetting {
    private const val PREFS_NAME = "owntv_audio_engine"
    /**
     * Renaming the file or the key drops the stored value, so reads fall back to false.
     */
    private const val KEY_FFMPEG_AUDIO = "ffmpeg_audio"

    /** The live value, published by [load]. */
    @Volatile
    var active: Boolean = false
        /**
         * Only load writes this, so save leaves active unchanged until load runs again.
         */
        private set

    /** [saved] into [active]. */
    fun load(context: Context) {
        active = saved(context)
    }

    /** The persisted setting. */
    fun saved(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_FFMPEG_AUDIO, false)

    /** Persists [on]. Returns `false` if the write failed. */
    fun save(context: Context, on: Boolean): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FFMPEG_AUDIO, on).commit()
}
