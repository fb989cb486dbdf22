package tv.own.owntv.core.update

import android.content.Context
import okhttp3.OkHttpClient
import tv.own.owntv.core.settings.SettingsRepository

/**
 * App self-update. In this build its client refuses every request (di/DisabledUpdateNetwork), so no
 * update is ever checked or fetched, and nothing asks it to.
 */
class UpdateManager(
    private val context: Context,
    private val http: OkHttpClient,
    private val settings: SettingsRepository,
)
