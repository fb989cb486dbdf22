/*
 * Keeps every app setting in one Preferences DataStore and exposes each one as a Flow read from
 * store snapshots, paired with a suspend setter that performs a single edit. Reads go through
 * small helpers that turn a missing or unrecognised stored value into a default. Writes go through
 * the private edit wrapper, so everything one setter changes lands in one atomic snapshot. Global
 * keys register themselves by type in Keys as they are created, and exportBackup and importBackup
 * walk those lists. Per-profile keys are built from a name prefix plus the profile id and travel
 * in their own backup sections.
 */
package tv.own.owntv.core.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import tv.own.owntv.core.backup.DeviceIdentity
import tv.own.owntv.core.brand.AppIcon
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.i18n.LocaleStore
import tv.own.owntv.core.metadata.MetadataConfig
import tv.own.owntv.core.metadata.MetadataMode
import tv.own.owntv.core.model.ContentMenu
import tv.own.owntv.core.model.HomeConfig
import tv.own.owntv.core.network.DnsConfig
import tv.own.owntv.core.player.AudioOutputKind
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.player.SurroundMode
import tv.own.owntv.core.sports.SportsConfig
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.AppFontFamily
import tv.own.owntv.core.theme.BackgroundConfig
import tv.own.owntv.core.theme.BackgroundStyle
import tv.own.owntv.core.theme.FontCustomization
import tv.own.owntv.core.theme.GlassConfig
import tv.own.owntv.core.theme.PictureLook
import tv.own.owntv.core.theme.PopupFontScale
import tv.own.owntv.core.theme.PopupSizeScale
import tv.own.owntv.core.theme.ThemeMode
import tv.own.owntv.core.theme.UiFontScale
import tv.own.owntv.core.theme.UiZoom
import tv.own.owntv.core.timeshift.TimeshiftRules
import tv.own.owntv.core.util.Pin

/**
 * The delegate yields one DataStore per process for the file owntv_settings. DataStore rejects a
 * second instance on the same file in the same process, so the repository reaches the store only
 * through this extension.
 */
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "owntv_settings")

/**
 * The app's settings: one DataStore of preferences. Each setting has a read flow and a suspend
 * setter whose edit block lives in its own file; per-profile settings use keys that end in the
 * profile id. [localeStore] gives the app language where a setting follows it.
 */
class SettingsRepository(context: Context, private val localeStore: LocaleStore) {
    // The store is reached through the application context only. The constructor's context is not
    // kept as a field, so the repository holds no reference to a shorter-lived context it was
    // built from.
    private val store: DataStore<Preferences> = context.applicationContext.settingsStore

    /** Every snapshot of the store. */
    val data: Flow<Preferences> = store.data

    // All writes go through here. DataStore runs edit blocks one at a time and commits everything
    // a block set as a single new snapshot. It writes nothing if the block throws, and the call
    // returns only after the change is persisted.
    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) {
        store.edit(block)
    }

    /** The stored value of [key] through [transform] (null when absent), once per snapshot. */
    private fun <T : Any, R> read(key: Preferences.Key<T>, transform: (T?) -> R): Flow<R> =
        flow {
            // The cast is not checked at run time because T is erased. Each forwarded value is
            // handed to transform as T?, with null standing for an absent key.
            @Suppress("UNCHECKED_CAST")
            ParsedFlowMap(data, key).collect(TransformingFlowCollector(this) { transform(it as T?) })
        }

    // The default replaces only an absent key. A stored false, 0 or empty text passes through
    // unchanged.
    private fun flag(key: Preferences.Key<Boolean>, default: Boolean): Flow<Boolean> = read(key) { it ?: default }
    private fun int(key: Preferences.Key<Int>, default: Int): Flow<Int> = read(key) { it ?: default }
    private fun text(key: Preferences.Key<String>, default: String = ""): Flow<String> = read(key) { it ?: default }
    // The stored text is compared with the constant names exactly and case-sensitively. An absent
    // key, or a value such as "dark" for DARK, gives the default, so renaming a constant quietly
    // resets stored choices.
    private inline fun <reified E : Enum<E>> choice(key: Preferences.Key<String>, default: E): Flow<E> =
        read(key) { raw -> enumValues<E>().firstOrNull { it.name == raw } ?: default }

    /** Every stored setting. Keys are registered by kind, so a backup can copy them by kind. */
    object Keys {
        /**
         * These lists are filled as the key properties below are initialised. Kotlin initialises
         * the whole object on first access to any member, so every key is listed before a backup
         * iterates them.
         */
        internal val strings = mutableListOf<Preferences.Key<String>>()
        internal val bools = mutableListOf<Preferences.Key<Boolean>>()
        internal val ints = mutableListOf<Preferences.Key<Int>>()
        internal val longs = mutableListOf<Preferences.Key<Long>>()
        internal val floats = mutableListOf<Preferences.Key<Float>>()
        internal val stringSets = mutableListOf<Preferences.Key<Set<String>>>()

        /**
         * Each factory creates the key and records it in its kind's list. A key made with a plain
         * *PreferencesKey call, as the per-profile keys further down are, is not registered and is
         * skipped by the global backup loops.
         */
        private fun string(name: String) = stringPreferencesKey(name).also { strings += it }
        private fun bool(name: String) = booleanPreferencesKey(name).also { bools += it }
        private fun int(name: String) = intPreferencesKey(name).also { ints += it }
        private fun long(name: String) = longPreferencesKey(name).also { longs += it }
        private fun float(name: String) = floatPreferencesKey(name).also { floats += it }
        private fun stringSet(name: String) = stringSetPreferencesKey(name).also { stringSets += it }

        /**
         * DataStore matches keys by name. Changing a name string here orphans the stored value and
         * also changes the field name written into backups.
         */
        val ACCENT = string("accent")
        val ACCENT_CUSTOM = string("accent_custom")
        /**
         * Listed in notBackedUp, so a backup neither carries nor overwrites the active profile.
         */
        val ACTIVE_PROFILE = long("active_profile")
        val AFR_MATCH_RESOLUTION = bool("afr_match_resolution")
        /**
         * Stored in seconds and read as 0 when absent. afrPauseMaxSecs exposes 10 as the upper
         * limit.
         */
        val AFR_PAUSE_SECS = int("afr_pause_secs")
        val AMBIENT_GLOW_ENABLED = bool("ambient_glow_enabled")
        val AMBIENT_GLOW_PULSE = bool("ambient_glow_pulse")
        val ANDROID_TV_HOME = bool("android_tv_home")
        val ANIMATION_LEVEL = string("animation_level")
        val APP_ICON = string("app_icon")
        val AUDIO_DELAY_BY_OUTPUT = string("audio_delay_by_output")
        val AUDIO_DELAY_MS = int("audio_delay_ms")
        val AUDIO_ON_MOBILE_DATA = bool("audio_on_mobile_data")
        val AUDIO_ON_SCREEN_OFF = bool("audio_on_screen_off")
        val AUDIO_PASSTHROUGH = bool("audio_passthrough")
        val AUDIO_PER_CHANNEL = bool("audio_per_channel")
        val AUTO_FRAME_RATE = bool("auto_frame_rate")
        val AUTO_FRAME_RATE_PROMPTED = bool("auto_frame_rate_prompted")
        val AUTO_FRAME_RATE_RESET_416 = bool("auto_frame_rate_reset_416")
        val AUTO_FRAME_RATE_RESET_PRE12 = bool("auto_frame_rate_reset_pre12")
        val AUTO_PLAY_NEXT = bool("auto_play_next")
        val BACKGROUND_PLAYBACK = bool("background_playback")
        val BG_ACCENT_LIGHT = bool("bg_accent_light")
        val BG_BLUR = int("bg_blur")
        val BG_DIM = int("bg_dim")
        val BG_IMAGE_PATH = string("bg_image_path")
        val BG_LOOK = string("bg_look")
        val BG_STYLE = string("bg_style")
        val BRAND_ACCENT_TRIANGLE = bool("brand_accent_triangle")
        /**
         * Catch-up and EPG offsets are both stored in minutes. Each has a ±720 range exposed
         * further down.
         */
        val CATCHUP_OFFSET_MIN = int("catchup_offset_min")
        val CATCHUP_PLAYER = string("catchup_player")
        val CATCHUP_TZ = string("catchup_tz")
        val CH_NAV_DOWN_SKIP = int("ch_nav_down_skip")
        val CH_NAV_ENABLED = bool("ch_nav_enabled")
        val CH_NAV_UP_SKIP = int("ch_nav_up_skip")
        val DATA_SAVER = bool("data_saver")
        /**
         * The only long key rewritten through sourceIdMap during import, because playlist ids
         * differ between installs.
         */
        val DEFAULT_SOURCE = long("default_source")
        val DEFAULT_VOLUME = int("default_volume")
        val DEFAULT_ZOOM = string("default_zoom")
        val DETAILED_DIAGNOSTICS = bool("detailed_diagnostics")
        val DIRECT_TUNE = bool("direct_tune")
        val DNS_DOH_URL = string("dns_doh_url")
        val DNS_ENABLED = bool("dns_enabled")
        val DNS_HOST = string("dns_host")
        val DNS_PORT = int("dns_port")
        val DOWNLOADS_WIFI_ONLY = bool("downloads_wifi_only")
        /**
         * Like BG_IMAGE_PATH, this key is in notBackedUp as a device-bound location.
         */
        val DOWNLOAD_ROOT = string("download_root")
        val DOWNLOAD_WATCH_CHOICE = string("download_watch_choice")
        val EPG_OFFSET_MIN = int("epg_offset_min")
        val EPG_REFILL_CHECKED = bool("epg_refill_checked")
        val EPISODE_VIEW_MODE = string("episode_view_mode")
        val FOCUS_HIGHLIGHT = string("focus_highlight")
        val FOCUS_HIGHLIGHT_WIDTH = int("focus_highlight_width")
        val FONT_JAKARTA_MIGRATED = bool("font_jakarta_migrated")
        val FONT_SIZE_PCT = int("font_size_pct")
        val GESTURE_SENSITIVITY_PCT = int("gesture_sensitivity_pct")
        val GLASS_ALPHA = int("glass_alpha")
        /**
         * A bitmask that reads as GLASS_SCOPE_ALL (127) when absent. glass treats the feature as
         * off only when the stored mask is exactly 0.
         */
        val GLASS_SCOPE = int("glass_scope")
        val GUIDE_DAYS_TO_KEEP = int("guide_days_to_keep")
        val GUIDE_DENSITY_PCT = int("guide_density_pct")
        val GUIDE_PREVIEW = bool("guide_preview")
        val GUIDE_SHOW_EMPTY = bool("guide_show_empty")
        val GUIDE_VIEW = string("guide_view")
        /**
         * guideWidths emits null unless both this key and GUIDE_WIDTH_EPG are stored.
         */
        val GUIDE_WIDTH_CHANNELS = int("guide_width_channels")
        val GUIDE_WIDTH_EPG = int("guide_width_epg")
        val GUIDE_WIDTH_ON = bool("guide_width_on")
        val HERO_PREVIEW = bool("hero_preview")
        val HW_DECODING = bool("hw_decoding")
        /**
         * Created once by deviceIdentity and excluded from backups, so restoring on another device
         * keeps that device's own id.
         */
        val DEVICE_ID = string("device_id")
        val LAST_BACKUP_AT = long("last_backup_at")
        val LAST_BACKUP_BYTES = long("last_backup_bytes")
        val LAST_BACKUP_ENCRYPTED = bool("last_backup_encrypted")
        val LAST_BACKUP_PATH = string("last_backup_path")
        val LAST_LIVE_CATEGORY = string("last_live_category")
        /**
         * Device-bound and not backed up; lastLiveChannelId reads it as -1 when absent.
         */
        val LAST_LIVE_CHANNEL = long("last_live_channel")
        val LAST_MOVIES_CATEGORY = string("last_movies_category")
        val LAST_SERIES_CATEGORY = string("last_series_category")
        val LAST_UPDATE_CHECK_AT = long("last_update_check_at")
        /**
         * Engine preferences are stored by EnginePreference constant name and read through choice.
         */
        val LIVE_ENGINE = string("live_engine")
        val LIVE_LATENCY_CUSTOM_SECS = int("live_latency_custom_secs")
        val LIVE_LATENCY_MODE = string("live_latency_mode")
        val LIVE_LATENCY_RESET_416 = bool("live_latency_reset_416")
        val LIVE_LAYOUT = string("live_layout")
        val LIVE_LEFT_RIGHT_REWINDS = bool("live_left_right_rewinds")
        val LIVE_PREROLL_SECS = int("live_preroll_secs")
        val LIVE_PREVIEW = bool("live_preview")
        val LIVE_PREVIEW_AUDIO = bool("live_preview_audio")
        val LIVE_REWIND_STEP_SEC = int("live_rewind_step_sec")
        /**
         * liveStageWidths reads the three stage widths together. A stored preview width of exactly
         * 0, with PANEL_W_LIVE_ON true, makes livePreviewPanelHidden return true.
         */
        val LIVE_STAGE_LIST = int("live_stage_list")
        val LIVE_STAGE_PREVIEW = int("live_stage_preview")
        val LIVE_STAGE_SHEET = int("live_stage_sheet")
        val LIVE_TUNE_TIMEOUT_SECS = int("live_tune_timeout_secs")
        val LIVE_VIEW = string("live_view")
        val MAIN_FONT_FAMILY = string("main_font_family")
        val MAX_VIDEO_HEIGHT = int("max_video_height")
        val MEASURED_STREAM_STATS = bool("measured_stream_stats")
        val METADATA_ENABLED = bool("metadata_enabled")
        val METADATA_LANGUAGE = string("metadata_language")
        val METADATA_MATCH_HEAL_VERSION = int("metadata_match_heal_version")
        val METADATA_MODE = string("metadata_mode")
        val METADATA_SERVER_URL = string("metadata_server_url")
        val MINI_PLAYER_POSITION = string("mini_player_position")
        val MINI_PLAYER_SIZE_PCT = int("mini_player_size_pct")
        val MINI_PLAYER_STYLE = string("mini_player_style")
        val MOBILE_DATA_MAX_VIDEO_HEIGHT = int("mobile_data_max_video_height")
        val MULTIVIEW_ENABLED = bool("multiview_enabled")
        val MULTIVIEW_TILES = int("multiview_tiles")
        val MULTIVIEW_WARNING_ACCEPTED = bool("multiview_warning_accepted")
        val NAV_HIDE_AFTER_MS = int("nav_hide_after_ms")
        val NAV_LENGTH = string("nav_length")
        /**
         * The set of hidden menu section keys; an absent key reads as the empty set.
         */
        val NAV_MENU_HIDDEN = stringSet("nav_menu_hidden")
        val NAV_MENU_MODE = string("nav_menu_mode")
        val NAV_SIZE = string("nav_size")
        val NAV_STYLE = string("nav_style")
        /**
         * Holds a NavSize name or NAV_WIDEN_OFF. No NavSize constant is named OFF, so that value
         * reads back as null.
         */
        val NAV_WIDEN = string("nav_widen")
        val NIGHT_MODE = bool("night_mode")
        val OPEN_SUBTITLES_API_KEY = string("open_subtitles_api_key")
        val OPEN_SUBTITLES_SERVER_URL = string("open_subtitles_server_url")
        /**
         * This is the same stored name that panelWidthOnKey builds for a PanelSection named LIVE,
         * if one exists, because keys are matched by name.
         */
        val PANEL_W_LIVE_ON = bool("panel_w_live_on")
        val PHONE_NAV_HIDE_ON_SCROLL = bool("phone_nav_hide_on_scroll")
        val PHONE_NAV_LABELS = bool("phone_nav_labels")
        val PIP_ENABLED = bool("pip_enabled")
        val PIP_SIZE = string("pip_size")
        val PIP_SNAP = bool("pip_snap")
        val POPUP_FONT_FAMILY = string("popup_font_family")
        val POPUP_FONT_SIZE_PCT = int("popup_font_size_pct")
        val POPUP_SIZE_PCT = int("popup_size_pct")
        val PREFER_SDR = bool("prefer_sdr")
        val PROXY_ENABLED = bool("proxy_enabled")
        val PROXY_HOST = string("proxy_host")
        val PROXY_PASS = string("proxy_pass")
        val PROXY_PORT = int("proxy_port")
        val PROXY_USER = string("proxy_user")
        /**
         * Comma-joined pinned keys, split back apart by quickPinnedKeys.
         */
        val QUICK_PINNED = string("quick_pinned")
        /**
         * Newline-joined queries, so a stored query may contain commas but not line breaks.
         */
        val RECENT_SEARCHES = string("recent_searches")
        val RECORDING_OVER_MOBILE_DATA = bool("recording_over_mobile_data")
        val RECORDING_POST_ROLL_MINUTES = int("recording_post_roll_minutes")
        val RECORDING_PRE_ROLL_MINUTES = int("recording_pre_roll_minutes")
        val RECORDING_RESERVE_CONNECTION = bool("recording_reserve_connection")
        val RECORD_WHAT_IM_WATCHING = bool("record_what_im_watching")
        val REMEMBER_CAT_LIVE = bool("remember_cat_live")
        val REMEMBER_CAT_MOVIES = bool("remember_cat_movies")
        val REMEMBER_CAT_SERIES = bool("remember_cat_series")
        val REMEMBER_LAST_LIVE = bool("remember_last_live")
        val REMEMBER_LAST_MOVIES = bool("remember_last_movies")
        val REMEMBER_LAST_SERIES = bool("remember_last_series")
        val REMINDER_LEAD_MIN = int("reminder_lead_min")
        val REMINDER_MODE = string("reminder_mode")
        /**
         * Holds the text that RemoteShortcutBindings.encode produces. An absent key means the
         * built-in defaults.
         */
        val REMOTE_SHORTCUT_BINDINGS = string("remote_shortcut_bindings")
        /**
         * Excluded from backups, so a restore never brings back a marker from another restore.
         */
        val RESTORE_IN_PROGRESS = string("restore_in_progress")
        val RESUME_LAST_CHANNEL = bool("resume_last_channel")
        val RESUME_MODE = string("resume_mode")
        val SEEK_STEP_SEC = int("seek_step_sec")
        val SHEET_COUNTS = bool("sheet_counts")
        val SOFTWARE_DECODE_ABOVE_1080P = bool("software_decode_above_1080p")
        val SORT_GUIDE = string("sort_guide")
        val SORT_LIVE = string("sort_live")
        val SORT_MOVIES = string("sort_movies")
        val SORT_SERIES = string("sort_series")
        /**
         * Set by stageDefaults and phoneStageDefaults. applyStageDefaults reports true only while
         * this is not yet true.
         */
        val STAGE_DEFAULTS_APPLIED = bool("stage_defaults_applied")
        val SUB_BG_OPACITY = int("sub_bg_opacity")
        val SUB_COLOR = string("sub_color")
        val SUB_FONT = string("sub_font")
        val SUB_POSITION = string("sub_position")
        /**
         * The two subtitle scales are the only float keys. importGlobalSettings converts any JSON
         * number to Float for them.
         */
        val SUB_SCALE_EXO = float("sub_scale_exo")
        val SUB_SCALE_MPV = float("sub_scale_mpv")
        val SUB_SEARCH_FILTER = bool("sub_search_filter")
        val SUB_SEARCH_LANGS = string("sub_search_langs")
        val SUB_STYLE_ENABLED = bool("sub_style_enabled")
        val SURROUND_MODE = string("surround_mode")
        val SURROUND_SOUND = bool("surround_sound")
        val THEME_MODE = string("theme_mode")
        val TIMESHIFT_ENABLED = bool("timeshift_enabled")
        val TIMESHIFT_RESUME_MODE = string("timeshift_resume_mode")
        val TIMESHIFT_WINDOW_MINUTES = int("timeshift_window_minutes")
        val TMDB_API_KEY = string("tmdb_api_key")
        val TUNNELED_PLAYBACK = bool("tunneled_playback")
        /**
         * In notBackedUp, so a restored backup does not carry another device's tunneling state.
         */
        val TUNNELING_FAILED = bool("tunneling_failed")
        val UI_ZOOM_PCT = int("ui_zoom_pct")
        val UPDATE_CHECK_ON_START = bool("update_check_on_start")
        val VOD_BUFFER_SECS = int("vod_buffer_secs")
        val VOD_ENGINE = string("vod_engine")
        val VOD_GRID_COLUMNS = int("vod_grid_columns")
        val VOD_LAYOUT = string("vod_layout")
        val VOD_NETWORK_TIMEOUT_SECS = int("vod_network_timeout_secs")
        val VOD_RECONNECTS = int("vod_reconnects")
        val VOD_VIEW_MODE = string("vod_view_mode")
        val VOLUME_LEVELLING = bool("volume_levelling")
        val WEATHER_ENABLED = bool("weather_enabled")
        val WEATHER_FAHRENHEIT = bool("weather_fahrenheit")
        val WEATHER_LOCATION = string("weather_location")
        /**
         * A string set of EPG source ids written as decimal text. Members that do not parse as
         * Long are dropped when read.
         */
        val EPG_USE_LOGOS = stringSet("epg_use_logos")
        val EXTERNAL_PLAYER_MOVIES = bool("external_player_movies")
        val EXTERNAL_PLAYER_SERIES = bool("external_player_series")
    }

    // Every enum below is persisted by constant name through choice. Adding constants is harmless,
    // but renaming or removing one makes stored values fall back to the default.
    enum class SortMode { PLAYLIST, ALPHA }
    enum class GuideSort { PROVIDER, ALPHA, FAVORITES, LIVE_TV, CATCHUP }
    enum class GuideView { GRID, LIST }
    enum class LiveLayout { STAGE, CLASSIC }
    enum class LiveView { LIST, GUIDE }
    enum class CatchupPlayer { INTERNAL, EXTERNAL, ASK }

    /** PROVIDER uses the playlist's server time zone when it is known, else the device's. */
    enum class CatchupTimezone { PROVIDER, DEVICE, UTC }
    enum class DownloadWatchChoice { ASK, PAUSE, KEEP }
    enum class MiniPlayerStyle { CARD, BARE }
    enum class NavLength { FIT, FULL }
    enum class NavMenuMode { DYNAMIC, STATIC }
    // Also the value space of NAV_WIDEN, where null stands for no widening.
    enum class NavSize { COMPACT, NORMAL, WIDE, EXTRA_WIDE }
    enum class NavStyle { FLOATING, DOCKED }
    enum class PipSize { SMALL, MEDIUM, LARGE }
    enum class ReminderMode { ASK, NOTIFY, SWITCH }
    // Shared by resumeMode and timeshiftResumeMode; both default to ASK.
    enum class ResumeMode { ASK, ALWAYS, NEVER }
    enum class VodLayout { GRID, CINEMATIC }
    // Shared by vodViewMode, which defaults to GRID, and episodeViewMode, which defaults to LIST.
    enum class VodViewMode { GRID, LIST }

    /** How long the navigation stays up without input; 0 = never hides. */
    object NavHideAfter {
        /**
         * DEFAULT_MS is itself one of the CHOICES_MS values, so the default appears among the
         * options.
         */
        const val DEFAULT_MS = 5_000
        val CHOICES_MS = listOf(0, 3_000, 5_000, 10_000, 20_000)
    }

    // --- limits and choices ---------------------------------------------------------------------

    val afrPauseMaxSecs: Int = 10
    // Both offset ranges span twelve hours either way (720 minutes = 12 × 60).
    val catchupOffsetRangeMinutes: IntRange = -720..720
    val epgOffsetRangeMinutes: IntRange = -720..720
    // 0 is the first choice and also maxVideoHeight's read default. The mobile-data list likewise
    // starts at 0.
    val maxVideoHeightChoices: List<Int> = listOf(0, 480, 720, 1080, 2160)
    val mobileDataMaxVideoHeightChoices: List<Int> = listOf(0, 360, 480, 720, 1080)
    // Each VOD choice list starts at 0. vodBufferSecs and vodNetworkTimeoutSecs default to 0, and
    // vodReconnects defaults to 1.
    val vodBufferChoicesSecs: List<Int> = listOf(0, 15, 30, 60, 120)
    val vodNetworkTimeoutChoicesSecs: List<Int> = listOf(0, 8, 15, 30, 60)
    val vodReconnectChoices: List<Int> = listOf(0, 1, 2, 3, 5)

    /** Stored under NAV_WIDEN when the docked rail never widens. */
    val NAV_WIDEN_OFF: String = "OFF"

    // --- per-profile and per-section keys -------------------------------------------------------

    fun homeConfigKey(profileId: Long): Preferences.Key<String> = stringPreferencesKey("home_config_$profileId")
    // Public like homeConfigKey, so other code can address one profile's sports blob directly.
    // Profile 5, for example, gives sports_config_5.
    fun sportsConfigKey(profileId: Long): Preferences.Key<String> = stringPreferencesKey("sports_config_$profileId")
    // Per-profile keys are not registered in Keys. Those whose prefix appears in PROFILE_SECTIONS
    // reach a backup through the per-profile sections rather than through "settings".
    private fun startupChannelKey(profileId: Long) = stringPreferencesKey("startup_channel_$profileId")
    private fun startupModeKey(profileId: Long) = stringPreferencesKey("startup_mode_$profileId")
    private fun customizePinKey(profileId: Long) = stringPreferencesKey("customize_pin_$profileId")
    private fun hideNewCategoriesKey(profileId: Long) = booleanPreferencesKey("hide_new_categories_$profileId")
    // The menu, clock, panel and cinematic keys below are also unregistered and match no
    // PROFILE_SECTIONS prefix. exportBackup includes one of them only when its name coincides with
    // a registered key.
    private fun menuOrderKey(menu: ContentMenu) = stringPreferencesKey("menu_order_${menu.name.lowercase()}")
    // The part name is lowercased, so ClockPart.TIME gives clock_color_time.
    private fun clockColorKey(part: ClockPart) = stringPreferencesKey("clock_color_${part.name.lowercase()}")
    private fun panelWidthOnKey(section: PanelSection) = booleanPreferencesKey("panel_w_${section.name.lowercase()}_on")
    // The lowercased section name sits between panel_w_ and the part: panel_w_<section>_category,
    // _list or _preview.
    private fun panelShareKey(section: PanelSection, part: String) =
        intPreferencesKey("panel_w_${section.name.lowercase()}_$part")
    // Here the part comes before the section: cinematic_sheet_<section> and
    // cinematic_details_<section>.
    private fun cinematicKey(section: PanelSection, part: String) =
        intPreferencesKey("cinematic_${part}_${section.name.lowercase()}")

    /** The live preview panel is hidden when custom live widths give it no room. */
    fun livePreviewPanelHidden(prefs: Preferences): Boolean =
        prefs[Keys.PANEL_W_LIVE_ON] == true && prefs[Keys.LIVE_STAGE_PREVIEW] == 0


    companion object {
        /**
         * 127 is binary 1111111, all seven low bits set. It is the read default for GLASS_SCOPE in
         * both glass and glassScope.
         */
        internal const val GLASS_SCOPE_ALL = 127
        /**
         * Matches exactly 64 lowercase hex characters. Uppercase hex or any other text fails the
         * match, so normalizeCustomizePin hashes it.
         */
        private val PIN_HASH = Regex("[0-9a-f]{64}")
        /**
         * Used whenever a section's three shares are not all stored or fail isValid. The three
         * values sum to 100.
         */
        private val DEFAULT_PANEL_SHARES = PanelShares(category = 20, list = 50, preview = 30)

        /** Per-profile key prefixes and the backup section each is carried in. */
        private val PROFILE_SECTIONS = linkedMapOf(
            "home_config_" to "homeConfigs",
            "sports_config_" to "sportsConfigs",
            "startup_channel_" to "startupChannels",
            "startup_mode_" to "startupModes",
            "hide_new_categories_" to "hideNewCategories",
            "customize_pin_" to "customizePins",
            "pref_audio_lang_" to "preferredLanguages",
            "pref_sub_lang_" to "preferredLanguages",
        )

        /** The stage look: stage background, full glass at its default opacity. */
        fun stageDefaults(prefs: MutablePreferences) {
            // The glass and background reset comes first, then STAGE_DEFAULTS_APPLIED is set. Both
            // writes land in the caller's single edit.
            prefs.resetGlassAndBackground(GlassConfig.DEFAULT_ALPHA_PCT)
            prefs[Keys.STAGE_DEFAULTS_APPLIED] = true
        }

        /** The stage look for phones, with the glass opacity the phone layout uses. */
        fun phoneStageDefaults(prefs: MutablePreferences, alphaPct: Int) {
            // Sets the same flag as stageDefaults, so a later applyStageDefaults call reports
            // false.
            prefs.resetGlassAndBackground(alphaPct)
            prefs[Keys.STAGE_DEFAULTS_APPLIED] = true
        }
    }

    // --- profiles ------------------------------------------------------------------------------

    /** Active profile id, or -1 when none. */
    val activeProfileId: Flow<Long> = ActiveProfileIdFlow(ParsedFlowMap(data, Keys.ACTIVE_PROFILE))

    // Suspends until the first value is available and returns it, without observing further
    // changes.
    suspend fun activeProfileIdNow(): Long = activeProfileId.first()

    suspend fun setActiveProfile(id: Long) = edit { it.setActiveProfile(id) }

    // An absent key means new categories are shown.
    fun hideNewCategoriesDefault(profileId: Long): Flow<Boolean> = flag(hideNewCategoriesKey(profileId), false)

    suspend fun setHideNewCategoriesDefault(profileId: Long, hidden: Boolean) =
        edit { SetHideNewCategoriesDefault(profileId, hidden)(it) }

    // Writes the same per-profile key as setHideNewCategoriesDefault, through the same edit.
    suspend fun setHideNewCategoriesForProfile(profileId: Long, hidden: Boolean) =
        setHideNewCategoriesDefault(profileId, hidden)

    // For each snapshot, the raw JSON text is handed to StartupChannelRef.fromJson, or null when
    // the profile has none.
    fun startupChannel(profileId: Long): Flow<StartupChannelRef?> =
        read(startupChannelKey(profileId)) { StartupChannelRef.fromJson(it) }

    // An absent or unrecognised mode name reads as HOME.
    fun startupMode(profileId: Long): Flow<StartupMode> = choice(startupModeKey(profileId), StartupMode.HOME)

    // The ref is nullable here, unlike in setSpecificStartupChannel. Each runs its own helper
    // inside one edit.
    suspend fun setStartupChannel(profileId: Long, ref: StartupChannelRef?) =
        edit { applyStartupChannel(it, profileId, ref) }

    suspend fun setSpecificStartupChannel(profileId: Long, ref: StartupChannelRef) =
        edit { applySpecificStartupChannel(it, profileId, ref) }

    suspend fun setStartupMode(profileId: Long, mode: StartupMode) = edit { applyStartupMode(it, profileId, mode) }

    /** The hash of the profile's customize PIN, or null when none is set. */
    fun customizePin(profileId: Long): Flow<String?> = read(customizePinKey(profileId)) { it }

    /** A null or blank [pin] clears it. */
    suspend fun setCustomizePin(profileId: Long, pin: String?) = edit(setCustomizePinEdit(profileId, pin))

    /** A backed-up PIN is already a hash and is kept; plain digits are hashed. */
    fun normalizeCustomizePin(pin: String): String = pin.trim().let { if (PIN_HASH.matches(it)) it else Pin.hash(it) }

    /** The profile's Home screen setup; a profile without one gets the defaults. */
    fun homeConfig(profileId: Long): Flow<HomeConfig> = read(homeConfigKey(profileId)) { HomeConfig.fromJson(it) }

    // Read, transform and write all happen inside one edit. DataStore runs edits one after
    // another, so two concurrent updates each start from the other's result.
    suspend fun updateHomeConfig(profileId: Long, transform: (HomeConfig) -> HomeConfig) = edit { p ->
        val key = homeConfigKey(profileId)
        // An absent blob reaches fromJson as null. The transformed config is always written back,
        // so the first update stores a full config.
        p[key] = transform(HomeConfig.fromJson(p[key])).toJson()
    }

    /** The active profile's sports settings; a profile without any gets the defaults. */
    val activeSportsConfig: Flow<SportsConfig> =
        flow { SportsConfigPrefFlow(data, this@SettingsRepository).map { it.orEmpty() }.collect(SportsConfigCollector(this)) }

    // Same read-transform-write pattern as updateHomeConfig. The JSON from SportsConfig.toJson is
    // stored as text.
    suspend fun updateSportsConfig(profileId: Long, transform: (SportsConfig) -> SportsConfig) = edit { p ->
        val key = sportsConfigKey(profileId)
        p[key] = transform(SportsConfig.fromJson(p[key])).toJson().toString()
    }

    /** The active profile's preferred audio language ("" = none). */
    val preferredAudioLang: Flow<String> = PrefsFlow(data) { it[activeProfileLangKey(it, "pref_audio_lang_")] }.map { it.orEmpty() }
    // The key is chosen from each snapshot, so switching the active profile changes which stored
    // language both flows emit.
    val preferredSubLang: Flow<String> = PrefsFlow(data) { it[activeProfileLangKey(it, "pref_sub_lang_")] }.map { it.orEmpty() }
    // Unlike the per-profile setters above, these two take no profile id. Each runs its helper
    // inside one edit.
    suspend fun setPreferredAudioLang(lang: String) = edit { it.setPreferredAudioLangEdit(lang) }
    suspend fun setPreferredSubLang(lang: String) = edit { it.setPreferredSubLangEdit(lang) }

    // --- look and feel -------------------------------------------------------------------------

    val themeMode: Flow<ThemeMode> = choice(Keys.THEME_MODE, ThemeMode.DARK)
    // Setters in this file either pass a ready edit block, as here, or a lambda that calls a
    // helper on the MutablePreferences. Both forms run inside a single edit.
    suspend fun setThemeMode(mode: ThemeMode) = edit(themeModeEdit(mode))
    val accent: Flow<AccentColor> = choice(Keys.ACCENT, AccentColor.PETROL)
    suspend fun setAccent(accent: AccentColor) = edit { it.setAccent(accent) }
    val customAccent: Flow<String> = text(Keys.ACCENT_CUSTOM)
    suspend fun setCustomAccent(hex: String) = edit(setCustomAccentEdit(hex))
    val animationLevel: Flow<AnimationLevel> = choice(Keys.ANIMATION_LEVEL, AnimationLevel.FULL)
    suspend fun setAnimationLevel(level: AnimationLevel) = edit(AnimationLevelEdit(level))
    // A percentage that reads as UiZoom.DEFAULT when absent.
    val uiZoomPercent: Flow<Int> = int(Keys.UI_ZOOM_PCT, UiZoom.DEFAULT)
    suspend fun setUiZoomPercent(percent: Int) = edit(uiZoomPercentEdit(percent))
    val brandAccentTriangle: Flow<Boolean> = flag(Keys.BRAND_ACCENT_TRIANGLE, true)
    suspend fun setBrandAccentTriangle(on: Boolean) = edit { it.applyBrandAccentTriangle(on) }
    val ambientGlowEnabled: Flow<Boolean> = flag(Keys.AMBIENT_GLOW_ENABLED, true)
    suspend fun setAmbientGlowEnabled(enabled: Boolean) = edit(AmbientGlowEnabledEdit(enabled))
    val ambientGlowPulse: Flow<Boolean> = flag(Keys.AMBIENT_GLOW_PULSE, false)
    suspend fun setAmbientGlowPulse(enabled: Boolean) = edit(AmbientGlowPulseEdit(enabled))
    val focusHighlight: Flow<String> = text(Keys.FOCUS_HIGHLIGHT)
    suspend fun setFocusHighlight(hex: String) = edit { FocusHighlightSetter(hex)(it) }
    // Stored as the dp value the setter receives; 0 when absent.
    val focusHighlightWidth: Flow<Int> = int(Keys.FOCUS_HIGHLIGHT_WIDTH, 0)
    suspend fun setFocusHighlightWidth(dp: Int) = edit { FocusHighlightWidthSetter(dp)(it) }
    val sheetCounts: Flow<Boolean> = flag(Keys.SHEET_COUNTS, true)
    suspend fun setSheetCounts(on: Boolean) = edit { it.applySheetCounts(on) }
    val nightMode: Flow<Boolean> = flag(Keys.NIGHT_MODE, false)
    suspend fun setNightMode(enabled: Boolean) = edit { SetNightModeEdit(enabled)(it) }
    val phoneNavHideOnScroll: Flow<Boolean> = flag(Keys.PHONE_NAV_HIDE_ON_SCROLL, true)
    suspend fun setPhoneNavHideOnScroll(on: Boolean) = edit { it.setPhoneNavHideOnScrollEdit(on) }
    val phoneNavLabels: Flow<Boolean> = flag(Keys.PHONE_NAV_LABELS, true)
    suspend fun setPhoneNavLabels(on: Boolean) = edit { it.setPhoneNavLabelsEdit(on) }

    // Built with map, so it emits once per store snapshot, even when only unrelated keys changed.
    // Each size falls back to its scale's DEFAULT and each family to PLUS_JAKARTA_SANS.
    val fontCustomization: Flow<FontCustomization> = data.map { p ->
        FontCustomization(
            sizePercent = p[Keys.FONT_SIZE_PCT] ?: UiFontScale.DEFAULT,
            popupFontSizePercent = p[Keys.POPUP_FONT_SIZE_PCT] ?: PopupFontScale.DEFAULT,
            popupSizePercent = p[Keys.POPUP_SIZE_PCT] ?: PopupSizeScale.DEFAULT,
            mainFamily = fontFamilyOf(p[Keys.MAIN_FONT_FAMILY]) ?: AppFontFamily.PLUS_JAKARTA_SANS,
            popupFamily = fontFamilyOf(p[Keys.POPUP_FONT_FAMILY]) ?: AppFontFamily.PLUS_JAKARTA_SANS,
        )
    }

    suspend fun setFontCustomization(value: FontCustomization) = edit { applyFontCustomization(it, value) }

    // Exact, case-sensitive name match that returns null for absent or unknown names.
    // fontCustomization replaces that null with a default, while subtitleFont keeps it.
    private fun fontFamilyOf(name: String?): AppFontFamily? = AppFontFamily.entries.firstOrNull { it.name == name }

    /** Dim and blur not set by the user come from the picture look. */
    val background: Flow<BackgroundConfig> = data.map { p ->
        val look = PictureLook.entries.firstOrNull { it.name == p[Keys.BG_LOOK] } ?: PictureLook.SOFT
        // A stored BG_DIM or BG_BLUR wins over the look. With look SOFT and BG_DIM stored as 40,
        // dimPct is 40; with BG_DIM absent, it is SOFT.dimPct.
        BackgroundConfig(
            style = BackgroundStyle.entries.firstOrNull { it.name == p[Keys.BG_STYLE] } ?: BackgroundStyle.STAGE,
            imagePath = p[Keys.BG_IMAGE_PATH].orEmpty(),
            look = look,
            dimPct = p[Keys.BG_DIM] ?: look.dimPct,
            blurPct = p[Keys.BG_BLUR] ?: look.blurPct,
            accentLight = p[Keys.BG_ACCENT_LIGHT] ?: false,
        )
    }

    suspend fun setBackgroundStyle(style: BackgroundStyle) = edit { it.applyBackgroundStyle(style) }
    suspend fun setBgImagePath(path: String) = edit { it.applyBgImagePath(path) }
    suspend fun setNewBackgroundPicture(path: String) = edit { SetNewBackgroundPictureEdit(path)(it) }
    suspend fun setAppIcon(icon: AppIcon) = edit(AppIconEdit(icon))
    suspend fun setPictureLook(look: PictureLook) = edit { it.setPictureLookEdit(look) }
    suspend fun setBackgroundDim(pct: Int) = edit { it.applyBackgroundDim(pct) }
    suspend fun setBackgroundBlur(pct: Int) = edit { it.applyBackgroundBlur(pct) }
    suspend fun setBackgroundAccentLight(on: Boolean) = edit { it.applyBackgroundAccentLight(on) }

    /** Glass is on while any scope bit is set. */
    val glass: Flow<GlassConfig> = data.map { p ->
        GlassConfig(
            enabled = (p[Keys.GLASS_SCOPE] ?: GLASS_SCOPE_ALL) != 0,
            alpha = (p[Keys.GLASS_ALPHA] ?: GlassConfig.DEFAULT_ALPHA_PCT) / 100f,
        )
    }
    // The raw bitmask, with the same 127 default that glass uses.
    val glassScope: Flow<Int> = int(Keys.GLASS_SCOPE, GLASS_SCOPE_ALL)
    suspend fun setGlassScopeBitmask(bits: Int) = edit { applyGlassScopeBitmask(it, bits) }
    suspend fun setGlassAlphaPercent(pct: Int) = edit { applyGlassAlphaPercent(it, pct) }
    // The default opacity is GlassConfig.DEFAULT_ALPHA_PCT, the same one stageDefaults applies.
    suspend fun resetGlassAndBackground(alphaPct: Int = GlassConfig.DEFAULT_ALPHA_PCT) =
        edit { it.resetGlassAndBackground(alphaPct) }

    /**
     * Applies the stage look once; the picture the old background used is deleted. Returns whether
     * the defaults were applied now.
     */
    suspend fun applyStageDefaults(): Boolean {
        // A mutable holder that the edit block fills with the old picture path, because that path
        // is known only inside the edit.
        val oldPicture = Ref.ObjectRef<String?>()
        var applied = false
        edit {
            // Read before the stage edit runs, so it reflects the flag as stored when this call
            // began.
            applied = it[Keys.STAGE_DEFAULTS_APPLIED] != true
            ApplyStageDefaultsEdit(oldPicture)(it)
        }
        // The file is deleted only after edit has returned, so the new settings are already
        // persisted. A null or blank path deletes nothing, and a failed delete is ignored.
        oldPicture.element?.takeIf { it.isNotBlank() }?.let { File(it).delete() }
        return applied
    }

    // Unlike applyStageDefaults, this returns nothing and deletes no file itself.
    suspend fun applyPhoneStageDefaults(alphaPct: Int) = edit { ApplyPhoneStageDefaultsEdit(alphaPct)(it) }

    // Each part has its own key and reads as empty text when no colour is stored.
    val clockColors: Flow<ClockColors> = data.map { p ->
        ClockColors(
            time = p[clockColorKey(ClockPart.TIME)].orEmpty(),
            date = p[clockColorKey(ClockPart.DATE)].orEmpty(),
            weather = p[clockColorKey(ClockPart.WEATHER)].orEmpty(),
        )
    }
    // The key is resolved here, so the edit block receives the one key for that part.
    suspend fun setClockColor(part: ClockPart, value: String) = edit(setClockColorEdit(clockColorKey(part), value))
    val weatherEnabled: Flow<Boolean> = flag(Keys.WEATHER_ENABLED, false)
    suspend fun setWeatherEnabled(enabled: Boolean) = edit { weatherEnabledEdit(it, enabled) }
    val weatherFahrenheit: Flow<Boolean> = flag(Keys.WEATHER_FAHRENHEIT, false)
    suspend fun setWeatherFahrenheit(on: Boolean) = edit(SetWeatherFahrenheitEdit(on))
    val weatherLocation: Flow<String> = text(Keys.WEATHER_LOCATION)
    suspend fun setWeatherLocation(location: String) = edit(SetWeatherLocationEdit(location))

    // --- navigation ----------------------------------------------------------------------------

    val navStyle: Flow<NavStyle> = choice(Keys.NAV_STYLE, NavStyle.FLOATING)
    suspend fun setNavStyle(style: NavStyle) = edit { SetNavStyleEdit(style)(it) }
    val navSize: Flow<NavSize> = choice(Keys.NAV_SIZE, NavSize.NORMAL)
    suspend fun setNavSize(size: NavSize) = edit { SetNavSizeEdit(size)(it) }
    val navLength: Flow<NavLength> = choice(Keys.NAV_LENGTH, NavLength.FIT)
    suspend fun setNavLength(length: NavLength) = edit { SetNavLengthEdit(length)(it) }

    /** The size the docked rail widens to on focus; null = it doesn't widen. */
    val navWiden: Flow<NavSize?> = read(Keys.NAV_WIDEN) { raw -> NavSize.entries.firstOrNull { it.name == raw } }
    suspend fun setNavWiden(size: NavSize?) = edit { SetNavWidenEdit(size, this)(it) }
    val navMenuMode: Flow<NavMenuMode> = choice(Keys.NAV_MENU_MODE, NavMenuMode.DYNAMIC)
    suspend fun setNavMenuMode(mode: NavMenuMode) = edit { SetNavMenuModeEdit(mode)(it) }

    /** Keys of the menu sections the user hid. */
    val navMenuHidden: Flow<Set<String>> = read(Keys.NAV_MENU_HIDDEN) { it.orEmpty() }
    suspend fun setNavMenuHidden(hidden: Set<String>) = edit { SetNavMenuHiddenEdit(hidden)(it) }
    // In milliseconds; 0 means the navigation never hides, as NavHideAfter states.
    val navHideAfterMs: Flow<Int> = int(Keys.NAV_HIDE_AFTER_MS, NavHideAfter.DEFAULT_MS)
    suspend fun setNavHideAfterMs(ms: Int) = edit { SetNavHideAfterMsEdit(ms)(it) }
    // The comma-joined text is split with empty pieces dropped, so "a,,b," gives [a, b]. An absent
    // key gives an empty list.
    val quickPinnedKeys: Flow<List<String>> = read(Keys.QUICK_PINNED) { raw -> raw?.split(',')?.filter { it.isNotEmpty() }.orEmpty() }
    suspend fun setQuickPinnedKeys(keys: List<String>) = edit { it.setQuickPinnedKeysEdit(keys) }

    /** The saved action order of a content menu; empty = the catalogue's order. */
    fun menuOrder(menu: ContentMenu): Flow<List<String>> =
        read(menuOrderKey(menu)) { raw -> raw?.split(',')?.filter { it.isNotEmpty() }.orEmpty() }
    // Written directly, with no helper. An empty list stores empty text, which menuOrder reads
    // back as an empty list, meaning the catalogue's order.
    suspend fun setMenuOrder(menu: ContentMenu, keys: List<String>) = edit { it[menuOrderKey(menu)] = keys.joinToString(",") }

    // An absent key gives the defaults, but stored text is always decoded. Stored empty text
    // splits into one empty entry, fails the three-part check, and yields an empty list: no
    // bindings at all, not the defaults.
    val remoteShortcutBindings: Flow<List<RemoteShortcutBinding>> =
        read(Keys.REMOTE_SHORTCUT_BINDINGS) { raw -> raw?.let { RemoteShortcutBindings.decode(it) } ?: RemoteShortcutBindings.defaults }
    suspend fun setRemoteShortcutBinding(binding: RemoteShortcutBinding) = edit { it.applyRemoteShortcutBinding(binding) }
    suspend fun removeRemoteShortcutBinding(keyCode: Int, press: RemoteShortcutPress) =
        edit { it.removeRemoteShortcutBinding(keyCode, press) }
    suspend fun resetRemoteShortcutBindings() = edit { it.resetRemoteShortcutBindings() }

    // Channel navigation is off when absent, and both skip counts default to
    // ChNavLimits.DEFAULT_SKIP.
    val chNavEnabled: Flow<Boolean> = flag(Keys.CH_NAV_ENABLED, false)
    suspend fun setChNavEnabled(enabled: Boolean) = edit(setChNavEnabledEdit(enabled))
    val chNavUpSkip: Flow<Int> = int(Keys.CH_NAV_UP_SKIP, ChNavLimits.DEFAULT_SKIP)
    suspend fun setChNavUpSkip(n: Int) = edit(setChNavUpSkipEdit(n))
    val chNavDownSkip: Flow<Int> = int(Keys.CH_NAV_DOWN_SKIP, ChNavLimits.DEFAULT_SKIP)
    suspend fun setChNavDownSkip(n: Int) = edit(setChNavDownSkipEdit(n))

    // --- sections, sorting and remembered places ------------------------------------------------

    val sortLive: Flow<SortMode> = choice(Keys.SORT_LIVE, SortMode.PLAYLIST)
    suspend fun setSortLive(mode: SortMode) = edit { it.applySortLive(mode) }
    val sortMovies: Flow<SortMode> = choice(Keys.SORT_MOVIES, SortMode.PLAYLIST)
    suspend fun setSortMovies(mode: SortMode) = edit { applySortMovies(it, mode) }
    val sortSeries: Flow<SortMode> = choice(Keys.SORT_SERIES, SortMode.PLAYLIST)
    suspend fun setSortSeries(mode: SortMode) = edit { applySortSeries(it, mode) }
    val sortGuide: Flow<GuideSort> = choice(Keys.SORT_GUIDE, GuideSort.PROVIDER)
    suspend fun setSortGuide(mode: GuideSort) = edit { it.applySortGuide(mode) }

    // All six remember switches default to true, while the stored categories below read as empty
    // text until set.
    val rememberCategoryLive: Flow<Boolean> = flag(Keys.REMEMBER_CAT_LIVE, true)
    suspend fun setRememberCategoryLive(enabled: Boolean) = edit { it.setRememberCategoryLiveEdit(enabled) }
    val rememberCategoryMovies: Flow<Boolean> = flag(Keys.REMEMBER_CAT_MOVIES, true)
    suspend fun setRememberCategoryMovies(enabled: Boolean) = edit { it.setRememberCategoryMoviesEdit(enabled) }
    val rememberCategorySeries: Flow<Boolean> = flag(Keys.REMEMBER_CAT_SERIES, true)
    suspend fun setRememberCategorySeries(enabled: Boolean) = edit { it.setRememberCategorySeriesEdit(enabled) }
    val rememberLastLive: Flow<Boolean> = flag(Keys.REMEMBER_LAST_LIVE, true)
    suspend fun setRememberLastLive(enabled: Boolean) = edit { it.setRememberLastLiveEdit(enabled) }
    val rememberLastMovies: Flow<Boolean> = flag(Keys.REMEMBER_LAST_MOVIES, true)
    suspend fun setRememberLastMovies(enabled: Boolean) = edit { it.setRememberLastMoviesEdit(enabled) }
    val rememberLastSeries: Flow<Boolean> = flag(Keys.REMEMBER_LAST_SERIES, true)
    suspend fun setRememberLastSeries(enabled: Boolean) = edit { it.applyRememberLastSeries(enabled) }
    val lastLiveCategory: Flow<String> = text(Keys.LAST_LIVE_CATEGORY)
    suspend fun setLastLiveCategory(key: String) = edit { SetLastLiveCategory(key)(it) }
    val lastMoviesCategory: Flow<String> = text(Keys.LAST_MOVIES_CATEGORY)
    suspend fun setLastMoviesCategory(key: String) = edit { SetLastMoviesCategory(key)(it) }
    val lastSeriesCategory: Flow<String> = text(Keys.LAST_SERIES_CATEGORY)
    suspend fun setLastSeriesCategory(key: String) = edit { SetLastSeriesCategory(key)(it) }
    // -1 means no remembered channel; defaultSourceId uses the same value for no default playlist.
    val lastLiveChannelId: Flow<Long> = read(Keys.LAST_LIVE_CHANNEL) { it ?: -1L }
    suspend fun setLastLiveChannelId(id: Long) = edit { SetLastLiveChannelId(id)(it) }
    val resumeLastChannel: Flow<Boolean> = flag(Keys.RESUME_LAST_CHANNEL, false)
    suspend fun setResumeLastChannel(enabled: Boolean) = edit { it.applyResumeLastChannel(enabled) }
    val defaultSourceId: Flow<Long> = read(Keys.DEFAULT_SOURCE) { it ?: -1L }
    suspend fun setDefaultSource(id: Long) = edit(setDefaultSourceEdit(id))

    // Stored as newline-joined text. Blank lines are dropped on read, so whitespace-only entries
    // never reach callers.
    val recentSearches: Flow<List<String>> = read(Keys.RECENT_SEARCHES) { raw -> raw?.split('\n')?.filter { it.isNotBlank() }.orEmpty() }
    suspend fun addRecentSearch(query: String) {
        // Trimmed before storing, so "  news " and "news" are handed to the edit the same way.
        val q = query.trim()
        // Empty input after trimming skips the edit entirely, so no snapshot is written.
        if (q.isNotEmpty()) edit { AddRecentSearchEdit(q)(it) }
    }
    suspend fun clearRecentSearches() = edit { ClearRecentSearchesEdit()(it) }

    val androidTvHomeEnabled: Flow<Boolean> = flag(Keys.ANDROID_TV_HOME, true)
    suspend fun setAndroidTvHomeEnabled(enabled: Boolean) = edit(AndroidTvHomeEnabledEdit(enabled))
    val heroPreviewEnabled: Flow<Boolean> = flag(Keys.HERO_PREVIEW, true)
    suspend fun setHeroPreviewEnabled(enabled: Boolean) = edit { SetHeroPreviewEnabled(enabled)(it) }

    // --- panel widths --------------------------------------------------------------------------

    fun panelWidthEnabled(section: PanelSection): Flow<Boolean> = flag(panelWidthOnKey(section), false)

    /** The stored shares of a section; invalid or missing ones give [DEFAULT_PANEL_SHARES]. */
    fun panelShares(section: PanelSection): Flow<PanelShares> = data.map { p ->
        val category = p[panelShareKey(section, "category")]
        // All three shares must be stored. If any is missing, the defaults are used as a whole
        // rather than mixing stored and default parts.
        val list = p[panelShareKey(section, "list")]
        val preview = p[panelShareKey(section, "preview")]
        if (category == null || list == null || preview == null) DEFAULT_PANEL_SHARES
        else PanelShares(category, list, preview).takeIf { it.isValid() } ?: DEFAULT_PANEL_SHARES
    }

    // The switch and all three shares are written in one edit, so readers see them change
    // together. The values are not checked here; panelShares validates them when reading.
    suspend fun setPanelShares(section: PanelSection, enabled: Boolean, shares: PanelShares) = edit { p ->
        p[panelWidthOnKey(section)] = enabled
        p[panelShareKey(section, "category")] = shares.category
        p[panelShareKey(section, "list")] = shares.list
        p[panelShareKey(section, "preview")] = shares.preview
    }

    /** Width of the cinematic info sheet, percent of the screen. */
    fun cinematicSheetWidth(panel: PanelSection): Flow<Int> = int(cinematicKey(panel, "sheet"), 34)

    /** Height of the cinematic details area, percent of the screen. */
    fun cinematicDetailsHeight(panel: PanelSection): Flow<Int> = int(cinematicKey(panel, "details"), 45)

    // Clamped before storing, so 75 becomes 60 and 10 becomes 20. The read default of 34 lies
    // inside the range.
    suspend fun setCinematicSheetWidth(panel: PanelSection, percent: Int) =
        edit { it[cinematicKey(panel, "sheet")] = percent.coerceIn(20, 60) }

    // Clamped to 25..70, so 80 becomes 70. The read default of 45 lies inside the range.
    suspend fun setCinematicDetailsHeight(panel: PanelSection, percent: Int) =
        edit { it[cinematicKey(panel, "details")] = percent.coerceIn(25, 70) }

    /** Live widths stored by the user; invalid or missing ones give [LiveStageWidths.DEFAULT]. */
    val liveStageWidths: Flow<LiveStageWidths> = data.map { p ->
        val sheet = p[Keys.LIVE_STAGE_SHEET]
        val list = p[Keys.LIVE_STAGE_LIST]
        val preview = p[Keys.LIVE_STAGE_PREVIEW]
        // Same all-or-nothing rule as panelShares, with isValid checked on the stored trio.
        if (sheet == null || list == null || preview == null) LiveStageWidths.DEFAULT
        else LiveStageWidths(sheet, list, preview).takeIf { it.isValid } ?: LiveStageWidths.DEFAULT
    }
    suspend fun setLiveStageWidths(enabled: Boolean, widths: LiveStageWidths) = edit { it.setLiveStageWidths(enabled, widths) }

    // --- live TV -------------------------------------------------------------------------------

    val liveLayout: Flow<LiveLayout> = choice(Keys.LIVE_LAYOUT, LiveLayout.STAGE)
    suspend fun setLiveLayout(layout: LiveLayout) = edit { SetLiveLayout(layout)(it) }
    val liveView: Flow<LiveView> = choice(Keys.LIVE_VIEW, LiveView.LIST)
    suspend fun setLiveView(view: LiveView) = edit { it.setLiveView(view) }
    val livePreviewEnabled: Flow<Boolean> = flag(Keys.LIVE_PREVIEW, true)
    suspend fun setLivePreviewEnabled(enabled: Boolean) = edit { it.setLivePreviewEnabled(enabled, this) }
    val livePreviewAudio: Flow<Boolean> = flag(Keys.LIVE_PREVIEW_AUDIO, false)
    suspend fun setLivePreviewAudio(enabled: Boolean) = edit { it.setLivePreviewAudio(enabled) }
    val livePrerollSecs: Flow<Int> = int(Keys.LIVE_PREROLL_SECS, 0)
    suspend fun setLivePrerollSecs(secs: Int) = edit { it.setLivePrerollSecs(secs) }
    val liveTuneTimeoutSecs: Flow<Int> = int(Keys.LIVE_TUNE_TIMEOUT_SECS, 15)
    suspend fun setLiveTuneTimeoutSecs(secs: Int) = edit { it.setLiveTuneTimeoutSecs(secs) }
    val liveRewindStepSec: Flow<Int> = int(Keys.LIVE_REWIND_STEP_SEC, 10)
    suspend fun setLiveRewindStepSec(seconds: Int) = edit { it.setLiveRewindStepSec(seconds) }
    val liveLeftRightRewinds: Flow<Boolean> = flag(Keys.LIVE_LEFT_RIGHT_REWINDS, false)
    suspend fun setLiveLeftRightRewinds(enabled: Boolean) = edit { it.setLiveLeftRightRewinds(enabled) }
    // The raw name, or null when absent, is resolved by LiveLatency.fromName.
    val liveLatencyMode: Flow<LiveLatency> = read(Keys.LIVE_LATENCY_MODE) { LiveLatency.fromName(it) }
    // Stored by constant name, which is what liveLatencyMode and liveBufferSeconds read back.
    suspend fun setLiveLatencyMode(latency: LiveLatency) = edit { SetLiveLatencyMode(latency.name)(it) }
    // An absent value reads as 8, and LiveBuffer.clampCustom then keeps it within 2..60. A stored
    // 90 reads as 60, and 1 reads as 2.
    val liveLatencyCustomSecs: Flow<Int> = read(Keys.LIVE_LATENCY_CUSTOM_SECS) { LiveBuffer.clampCustom(it ?: 8) }
    suspend fun setLiveLatencyCustomSecs(secs: Int) = edit { SetLiveLatencyCustomSecs(secs)(it) }

    /** Live buffer length in seconds, from the latency preset and the custom length. */
    val liveBufferSeconds: Flow<Int> = data.map { p ->
        liveBufferSeconds(p[Keys.LIVE_LATENCY_MODE] ?: LiveLatency.DEFAULT.name, p[Keys.LIVE_LATENCY_CUSTOM_SECS] ?: 8)
    }
    // The live and VOD engine preferences both default to EXO_FIRST.
    val liveEnginePreference: Flow<EnginePreference> = choice(Keys.LIVE_ENGINE, EnginePreference.EXO_FIRST)
    suspend fun setLiveEnginePreference(preference: EnginePreference) = edit { SetLiveEnginePreference(preference)(it) }
    val directTune: Flow<Boolean> = flag(Keys.DIRECT_TUNE, false)
    suspend fun setDirectTune(enabled: Boolean) = edit { DirectTuneSetter(enabled)(it) }
    // A percentage that reads as 100 when absent.
    val defaultVolume: Flow<Int> = int(Keys.DEFAULT_VOLUME, 100)
    suspend fun setDefaultVolume(percent: Int) = edit(setDefaultVolumeEdit(percent))
    val multiviewEnabled: Flow<Boolean> = flag(Keys.MULTIVIEW_ENABLED, true)
    suspend fun setMultiviewEnabled(enabled: Boolean) = edit { it.setMultiviewEnabled(enabled) }
    val multiviewTiles: Flow<Int> = int(Keys.MULTIVIEW_TILES, 4)
    suspend fun setMultiviewTiles(tiles: Int) = edit { it.setMultiviewTiles(tiles) }
    val multiviewWarningAccepted: Flow<Boolean> = flag(Keys.MULTIVIEW_WARNING_ACCEPTED, false)
    suspend fun setMultiviewWarningAccepted(accepted: Boolean) = edit { it.setMultiviewWarningAccepted(accepted) }
    val timeshiftEnabled: Flow<Boolean> = flag(Keys.TIMESHIFT_ENABLED, false)
    suspend fun setTimeshiftEnabled(enabled: Boolean) = edit(timeshiftEnabledEdit(enabled))
    val timeshiftWindowMinutes: Flow<Int> = int(Keys.TIMESHIFT_WINDOW_MINUTES, TimeshiftRules.DEFAULT_WINDOW_MINUTES)
    suspend fun setTimeshiftWindowMinutes(minutes: Int) = edit(timeshiftWindowMinutesEdit(minutes))
    val timeshiftResumeMode: Flow<ResumeMode> = choice(Keys.TIMESHIFT_RESUME_MODE, ResumeMode.ASK)
    suspend fun setTimeshiftResumeMode(mode: ResumeMode) = edit(timeshiftResumeModeEdit(mode))

    // --- guide, catch-up, reminders, recording ------------------------------------------------

    val guideView: Flow<GuideView> = choice(Keys.GUIDE_VIEW, GuideView.GRID)
    suspend fun setGuideView(view: GuideView) = edit { applyGuideView(it, view) }
    val guideDaysToKeep: Flow<Int> = int(Keys.GUIDE_DAYS_TO_KEEP, 3)
    suspend fun setGuideDaysToKeep(days: Int) = edit { applyGuideDaysToKeep(it, days) }
    val guideDensityPct: Flow<Int> = int(Keys.GUIDE_DENSITY_PCT, 100)
    suspend fun setGuideDensityPct(pct: Int) = edit { applyGuideDensityPct(it, pct) }
    val guidePreview: Flow<Boolean> = flag(Keys.GUIDE_PREVIEW, true)
    suspend fun setGuidePreview(show: Boolean) = edit { applyGuidePreview(it, show) }
    val guideShowEmpty: Flow<Boolean> = flag(Keys.GUIDE_SHOW_EMPTY, true)
    suspend fun setGuideShowEmpty(show: Boolean) = edit { applyGuideShowEmpty(it, show) }
    val guideWidthEnabled: Flow<Boolean> = flag(Keys.GUIDE_WIDTH_ON, false)

    /** The stored column split, normalised; null while none is stored. */
    val guideWidths: Flow<GuideWidthShares?> = data.map { p ->
        val ch = p[Keys.GUIDE_WIDTH_CHANNELS]
        val epg = p[Keys.GUIDE_WIDTH_EPG]
        // A stored pair always goes through normalizeGuideWidths before it is emitted.
        if (ch == null || epg == null) null else normalizeGuideWidths(GuideWidthShares(ch, epg))
    }
    suspend fun setGuideWidths(enabled: Boolean, shares: GuideWidthShares) = edit { applyGuideWidths(it, enabled, shares) }
    val catchupPlayer: Flow<CatchupPlayer> = choice(Keys.CATCHUP_PLAYER, CatchupPlayer.INTERNAL)
    suspend fun setCatchupPlayer(mode: CatchupPlayer) = edit(setCatchupPlayerEdit(mode))
    val catchupTimezone: Flow<CatchupTimezone> = choice(Keys.CATCHUP_TZ, CatchupTimezone.PROVIDER)
    suspend fun setCatchupTimezone(mode: CatchupTimezone) = edit(setCatchupTimezoneEdit(mode))
    val catchupOffsetMinutes: Flow<Int> = int(Keys.CATCHUP_OFFSET_MIN, 0)
    suspend fun setCatchupOffsetMinutes(minutes: Int) = edit { it.applyCatchupOffsetMinutes(minutes, this) }
    val epgOffsetMinutes: Flow<Int> = int(Keys.EPG_OFFSET_MIN, 0)
    suspend fun setEpgOffsetMinutes(minutes: Int) = edit { EpgOffsetMinutesSetter(minutes, this)(it) }

    /**
     * The time zone catch-up URLs are built in for [source]; following the provider, that is the
     * playlist's own zone, else the zone its server reported at the last sync, else the device's.
     */
    suspend fun resolveCatchupTimeZone(source: SourceEntity): TimeZone =
        when (catchupTimezone.first()) {
            // "UTC" is a standard Java zone id.
            CatchupTimezone.UTC -> TimeZone.getTimeZone("UTC")
            // The device's zone at the time of this call.
            CatchupTimezone.DEVICE -> TimeZone.getDefault()
            // A blank playlist zone counts as missing and falls through to the server zone. The
            // device zone is used only when that is also null. An unrecognised non-null id still
            // resolves, because TimeZone.getTimeZone returns GMT for ids it does not know.
            CatchupTimezone.PROVIDER -> (source.catchupTimezone?.takeIf { it.isNotBlank() } ?: source.serverTimeZone)
                ?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        }

    /** EPG sources whose channel logos are used. */
    val epgUseLogos: Flow<Set<Long>> = read(Keys.EPG_USE_LOGOS) { ids -> ids.orEmpty().mapNotNull { it.toLongOrNull() }.toSet() }
    // Ids are stored as decimal strings in a set. Adding an id already present, or removing one
    // that is absent, leaves the stored set unchanged.
    suspend fun setEpgUseLogos(epgSourceId: Long, use: Boolean) = edit { p ->
        val current = p[Keys.EPG_USE_LOGOS].orEmpty()
        p[Keys.EPG_USE_LOGOS] = if (use) current + epgSourceId.toString() else current - epgSourceId.toString()
    }
    val epgRefillChecked: Flow<Boolean> = flag(Keys.EPG_REFILL_CHECKED, false)
    // The member takes no arguments, so this one-argument call resolves to a different
    // markEpgRefillChecked that works on the MutablePreferences.
    suspend fun markEpgRefillChecked() = edit { markEpgRefillChecked(it) }
    val reminderMode: Flow<ReminderMode> = choice(Keys.REMINDER_MODE, ReminderMode.ASK)
    suspend fun setReminderMode(mode: ReminderMode) = edit { it.applyReminderMode(mode) }
    // Two minutes when absent.
    val reminderLeadMinutes: Flow<Int> = int(Keys.REMINDER_LEAD_MIN, 2)
    suspend fun setReminderLeadMinutes(minutes: Int) = edit { it.applyReminderLeadMinutes(minutes) }
    val recordWhatImWatching: Flow<Boolean> = flag(Keys.RECORD_WHAT_IM_WATCHING, false)
    suspend fun setRecordWhatImWatching(enabled: Boolean) = edit { it.setRecordWhatImWatchingEdit(enabled) }
    val recordingOverMobileData: Flow<Boolean> = flag(Keys.RECORDING_OVER_MOBILE_DATA, false)
    suspend fun setRecordingOverMobileData(allowed: Boolean) = edit { it.setRecordingOverMobileDataEdit(allowed) }
    // Recording margins default to 2 minutes before and 5 minutes after.
    val recordingPreRollMinutes: Flow<Int> = int(Keys.RECORDING_PRE_ROLL_MINUTES, 2)
    suspend fun setRecordingPreRollMinutes(minutes: Int) = edit { it.setRecordingPreRollMinutesEdit(minutes) }
    val recordingPostRollMinutes: Flow<Int> = int(Keys.RECORDING_POST_ROLL_MINUTES, 5)
    suspend fun setRecordingPostRollMinutes(minutes: Int) = edit { it.setRecordingPostRollMinutesEdit(minutes) }
    val recordingReserveConnection: Flow<Boolean> = flag(Keys.RECORDING_RESERVE_CONNECTION, true)
    suspend fun setRecordingReserveConnection(reserve: Boolean) = edit { it.setRecordingReserveConnectionEdit(reserve) }

    // --- playback ------------------------------------------------------------------------------

    val autoFrameRate: Flow<Boolean> = flag(Keys.AUTO_FRAME_RATE, false)
    suspend fun setAutoFrameRate(enabled: Boolean) = edit { it.applyAutoFrameRate(enabled) }
    val autoFrameRatePrompted: Flow<Boolean> = flag(Keys.AUTO_FRAME_RATE_PROMPTED, false)
    suspend fun setAutoFrameRatePrompted() = edit { it.applyAutoFrameRatePrompted() }
    val afrPauseSecs: Flow<Int> = int(Keys.AFR_PAUSE_SECS, 0)
    suspend fun setAfrPauseSecs(secs: Int) = edit(AfrPauseSecsEdit(secs, this))
    val afrMatchResolution: Flow<Boolean> = flag(Keys.AFR_MATCH_RESOLUTION, false)
    suspend fun setAfrMatchResolution(enabled: Boolean) = edit { it.setAfrMatchResolution(enabled) }
    val hwDecoding: Flow<Boolean> = flag(Keys.HW_DECODING, true)
    suspend fun setHwDecoding(enabled: Boolean) = edit { SetHwDecoding(enabled)(it) }
    val tunneledPlayback: Flow<Boolean> = flag(Keys.TUNNELED_PLAYBACK, false)
    suspend fun setTunneledPlayback(enabled: Boolean) = edit(tunneledPlaybackEdit(enabled))
    val tunnelingFailed: Flow<Boolean> = flag(Keys.TUNNELING_FAILED, false)
    suspend fun disableTunnelingAfterFailure() = edit { DisableTunnelingAfterFailureEdit()(it) }
    val preferSdr: Flow<Boolean> = flag(Keys.PREFER_SDR, false)
    suspend fun setPreferSdr(enabled: Boolean) = edit { it.setPreferSdrEdit(enabled) }
    val softwareDecodeAbove1080p: Flow<Boolean> = flag(Keys.SOFTWARE_DECODE_ABOVE_1080P, false)
    suspend fun setSoftwareDecodeAbove1080p(enabled: Boolean) = edit { it.applySoftwareDecodeAbove1080p(enabled) }
    // Reads 0 when absent, which is also the first entry of maxVideoHeightChoices.
    val maxVideoHeight: Flow<Int> = int(Keys.MAX_VIDEO_HEIGHT, 0)
    suspend fun setMaxVideoHeight(height: Int) = edit { it.setMaxVideoHeight(height, this) }
    val mobileDataMaxVideoHeight: Flow<Int> = int(Keys.MOBILE_DATA_MAX_VIDEO_HEIGHT, 0)
    suspend fun setMobileDataMaxVideoHeight(height: Int) = edit { it.setMobileDataMaxVideoHeight(height, this) }
    val dataSaver: Flow<Boolean> = flag(Keys.DATA_SAVER, false)
    suspend fun setDataSaver(enabled: Boolean) = edit(setDataSaverEdit(enabled))
    // A global delay that reads 0 when absent. setOutputAudioDelay writes per output kind through
    // its own helper instead.
    val audioDelayMs: Flow<Int> = int(Keys.AUDIO_DELAY_MS, 0)
    suspend fun setAudioDelayMs(ms: Int) = edit(AudioDelayMsEdit(ms))
    suspend fun setOutputAudioDelay(kind: AudioOutputKind, ms: Int) = edit { it.setOutputAudioDelayEdit(kind, ms) }
    val audioPassthrough: Flow<Boolean> = flag(Keys.AUDIO_PASSTHROUGH, false)
    suspend fun setAudioPassthrough(enabled: Boolean) = edit(AudioPassthroughEdit(enabled))
    val audioPerChannel: Flow<Boolean> = flag(Keys.AUDIO_PER_CHANNEL, false)
    suspend fun setAudioPerChannel(enabled: Boolean) = edit(AudioPerChannelEdit(enabled))
    val audioOnMobileData: Flow<Boolean> = flag(Keys.AUDIO_ON_MOBILE_DATA, true)
    suspend fun setAudioOnMobileData(enabled: Boolean) = edit(AudioOnMobileDataEdit(enabled))
    val audioOnScreenOff: Flow<Boolean> = flag(Keys.AUDIO_ON_SCREEN_OFF, false)
    suspend fun setAudioOnScreenOff(enabled: Boolean) = edit(AudioOnScreenOffEdit(enabled))
    val surroundMode: Flow<SurroundMode> = choice(Keys.SURROUND_MODE, SurroundMode.STEREO)
    suspend fun setSurroundMode(mode: SurroundMode) = edit(surroundModeEdit(mode))
    val backgroundPlayback: Flow<Boolean> = flag(Keys.BACKGROUND_PLAYBACK, false)
    suspend fun setBackgroundPlayback(enabled: Boolean) = edit { it.applyBackgroundPlayback(enabled) }
    val volumeLevelling: Flow<Boolean> = flag(Keys.VOLUME_LEVELLING, false)
    suspend fun setVolumeLevelling(enabled: Boolean) = edit { volumeLevellingEdit(it, enabled) }
    val seekStepSec: Flow<Int> = int(Keys.SEEK_STEP_SEC, 10)
    suspend fun setSeekStepSec(seconds: Int) = edit { it.applySeekStepSec(seconds) }
    val gestureSensitivityPct: Flow<Int> = int(Keys.GESTURE_SENSITIVITY_PCT, 100)
    suspend fun setGestureSensitivityPct(pct: Int) = edit { applyGestureSensitivityPct(it, pct) }
    val autoPlayNext: Flow<Boolean> = flag(Keys.AUTO_PLAY_NEXT, true)
    suspend fun setAutoPlayNext(enabled: Boolean) = edit { it.applyAutoPlayNext(enabled) }
    val resumeMode: Flow<ResumeMode> = choice(Keys.RESUME_MODE, ResumeMode.ASK)
    suspend fun setResumeMode(mode: ResumeMode) = edit { it.applyResumeMode(mode) }
    // The zoom name is free text and reads as empty when unset.
    val defaultZoom: Flow<String> = text(Keys.DEFAULT_ZOOM)
    suspend fun setDefaultZoom(name: String) = edit { DefaultZoomSetter(name)(it) }
    val measuredStreamStats: Flow<Boolean> = flag(Keys.MEASURED_STREAM_STATS, false)
    suspend fun setMeasuredStreamStats(enabled: Boolean) = edit { it.setMeasuredStreamStats(enabled) }
    val detailedDiagnostics: Flow<Boolean> = flag(Keys.DETAILED_DIAGNOSTICS, false)
    suspend fun setDetailedDiagnostics(enabled: Boolean) = edit { DetailedDiagnosticsSetter(enabled)(it) }
    val pipEnabled: Flow<Boolean> = flag(Keys.PIP_ENABLED, true)
    suspend fun setPipEnabled(enabled: Boolean) = edit { it.setPipEnabledEdit(enabled) }
    val pipSize: Flow<PipSize> = choice(Keys.PIP_SIZE, PipSize.MEDIUM)
    suspend fun setPipSize(size: PipSize) = edit { it.setPipSizeEdit(size) }
    val pipSnap: Flow<Boolean> = flag(Keys.PIP_SNAP, true)
    suspend fun setPipSnap(enabled: Boolean) = edit { it.setPipSnapEdit(enabled) }

    /** Name of the mini player's corner; null until the user moves it. */
    val miniPlayerPosition: Flow<String?> = PositionFlow(data, Keys.MINI_PLAYER_POSITION)
    suspend fun setMiniPlayerPosition(name: String) = edit { it.setMiniPlayerPosition(name) }
    // 25 percent when absent.
    val miniPlayerSizePct: Flow<Int> = int(Keys.MINI_PLAYER_SIZE_PCT, 25)
    suspend fun setMiniPlayerSizePct(percent: Int) = edit { it.setMiniPlayerSizePct(percent) }
    val miniPlayerStyle: Flow<MiniPlayerStyle> = choice(Keys.MINI_PLAYER_STYLE, MiniPlayerStyle.CARD)
    suspend fun setMiniPlayerStyle(style: MiniPlayerStyle) = edit { it.setMiniPlayerStyle(style) }

    val vodEnginePreference: Flow<EnginePreference> = choice(Keys.VOD_ENGINE, EnginePreference.EXO_FIRST)
    suspend fun setVodEnginePreference(value: EnginePreference) = edit { vodEnginePreferenceEdit(it, value) }
    val vodBufferSecs: Flow<Int> = int(Keys.VOD_BUFFER_SECS, 0)
    suspend fun setVodBufferSecs(secs: Int) = edit { vodBufferSecsEdit(it, this, secs) }
    val vodNetworkTimeoutSecs: Flow<Int> = int(Keys.VOD_NETWORK_TIMEOUT_SECS, 0)
    suspend fun setVodNetworkTimeoutSecs(secs: Int) = edit { vodNetworkTimeoutSecsEdit(it, this, secs) }
    val vodReconnects: Flow<Int> = int(Keys.VOD_RECONNECTS, 1)
    suspend fun setVodReconnects(count: Int) = edit { vodReconnectsEdit(it, this, count) }
    val vodGridColumns: Flow<Int> = int(Keys.VOD_GRID_COLUMNS, 0)
    suspend fun setVodGridColumns(value: Int) = edit { vodGridColumnsEdit(it, value) }
    val vodLayout: Flow<VodLayout> = choice(Keys.VOD_LAYOUT, VodLayout.GRID)
    suspend fun setVodLayout(value: VodLayout) = edit { vodLayoutEdit(it, value) }
    val vodViewMode: Flow<VodViewMode> = choice(Keys.VOD_VIEW_MODE, VodViewMode.GRID)
    suspend fun setVodViewMode(value: VodViewMode) = edit { vodViewModeEdit(it, value) }
    val externalPlayerMovies: Flow<Boolean> = flag(Keys.EXTERNAL_PLAYER_MOVIES, false)
    // Both external-player setters use one setter class and differ only in the key passed in.
    suspend fun setExternalPlayerMovies(enabled: Boolean) = edit { ExternalPlayerSetter(Keys.EXTERNAL_PLAYER_MOVIES, enabled)(it) }
    val externalPlayerSeries: Flow<Boolean> = flag(Keys.EXTERNAL_PLAYER_SERIES, false)
    suspend fun setExternalPlayerSeries(enabled: Boolean) = edit { ExternalPlayerSetter(Keys.EXTERNAL_PLAYER_SERIES, enabled)(it) }
    // Shares VodViewMode with vodViewMode but defaults to LIST instead of GRID.
    val episodeViewMode: Flow<VodViewMode> = choice(Keys.EPISODE_VIEW_MODE, VodViewMode.LIST)
    suspend fun setEpisodeViewMode(mode: VodViewMode) = edit { EpisodeViewModeSetter(mode)(it) }

    // --- subtitles -----------------------------------------------------------------------------

    val subtitleStyleEnabled: Flow<Boolean> = flag(Keys.SUB_STYLE_ENABLED, false)
    suspend fun setSubtitleStyleEnabled(enabled: Boolean) = edit(subtitleStyleEnabledEdit(enabled))
    // Both subtitle scales are floats that default to 1f, one key for each player engine.
    val subtitleScaleExo: Flow<Float> = read(Keys.SUB_SCALE_EXO) { it ?: 1f }
    suspend fun setSubtitleScaleExo(scale: Float) = edit(subtitleScaleExoEdit(scale))
    val subtitleScaleMpv: Flow<Float> = read(Keys.SUB_SCALE_MPV) { it ?: 1f }
    suspend fun setSubtitleScaleMpv(scale: Float) = edit(subtitleScaleMpvEdit(scale))
    // Absent or unknown font names read as null rather than as a default family.
    val subtitleFont: Flow<AppFontFamily?> = read(Keys.SUB_FONT) { fontFamilyOf(it) }
    suspend fun setSubtitleFont(font: AppFontFamily?) = edit { applySubtitleFont(it, font) }
    val subtitleColor: Flow<String> = text(Keys.SUB_COLOR)
    suspend fun setSubtitleColor(hex: String) = edit { applySubtitleColor(it, hex) }
    val subtitlePosition: Flow<SubtitleStyle.Position> =
        flow { PositionFlow(data, Keys.SUB_POSITION).collect { emit(SubtitleStyle.Position.fromKey(it)) } }
    suspend fun setSubtitlePosition(position: SubtitleStyle.Position) = edit { applySubtitlePosition(it, position) }

    /** Background box opacity in percent; -1 = the player's default. */
    val subtitleBgOpacity: Flow<Int> = int(Keys.SUB_BG_OPACITY, -1)
    suspend fun setSubtitleBgOpacity(percent: Int) = edit { applySubtitleBgOpacity(it, percent) }
    val subSearchFilterEnabled: Flow<Boolean> = flag(Keys.SUB_SEARCH_FILTER, true)
    suspend fun setSubSearchFilterEnabled(enabled: Boolean) = edit { applySubSearchFilterEnabled(it, enabled) }
    val subSearchLanguages: Flow<String> = text(Keys.SUB_SEARCH_LANGS)
    suspend fun setSubSearchLanguages(codes: String) = edit { applySubSearchLanguages(it, codes) }
    val openSubtitlesApiKey: Flow<String> = text(Keys.OPEN_SUBTITLES_API_KEY)
    suspend fun setOpenSubtitlesApiKey(key: String) = edit { SetOpenSubtitlesApiKeyEdit(key)(it) }
    val openSubtitlesServerUrl: Flow<String> = text(Keys.OPEN_SUBTITLES_SERVER_URL)
    suspend fun setOpenSubtitlesServerUrl(url: String) = edit { SetOpenSubtitlesServerUrlEdit(url)(it) }

    // --- metadata, network, downloads, updates -------------------------------------------------

    /** The metadata language; by default the app language (the device's when it follows the system). */
    val metadataLanguage: Flow<String> = read(Keys.METADATA_LANGUAGE) { it?.takeIf { c -> c.isNotBlank() } ?: appLanguage() }
    suspend fun setMetadataLanguage(code: String) = edit { it.setMetadataLanguage(code) }
    // Still readable on its own, and consulted by metadataMode whenever no mode has been chosen.
    val metadataEnabled: Flow<Boolean> = flag(Keys.METADATA_ENABLED, true)
    /** The metadata mode; before one is chosen, the on/off switch picks provider-first or off. */
    val metadataMode: Flow<MetadataMode> = data.map { p ->
        MetadataMode.entries.firstOrNull { it.name == p[Keys.METADATA_MODE] }
            ?: if (p[Keys.METADATA_ENABLED] != false) MetadataMode.PROVIDER_FIRST else MetadataMode.OFF
    }
    suspend fun setMetadataMode(mode: MetadataMode) = edit { it.setMetadataMode(mode) }
    // Each field comes from its own first() call, so values are taken from snapshots read one
    // after another. tmdbApiKey and metadataServerUrl are declared below but are initialised
    // before this can run.
    suspend fun metadataConfig(): MetadataConfig {
        // The trimmed key decides the tier. Whitespace-only text trims to nothing and gives
        // SHARED; any other text gives OWN_KEY and is passed on trimmed.
        val key = tmdbApiKey.first().trim()
        return MetadataConfig(
            mode = metadataMode.first(),
            tier = if (key.isNotEmpty()) MetadataConfig.Tier.OWN_KEY else MetadataConfig.Tier.SHARED,
            language = metadataLanguage.first(),
            serverUrl = metadataServerUrl.first().trim(),
            apiKey = key,
        )
    }
    val metadataServerUrl: Flow<String> = text(Keys.METADATA_SERVER_URL)
    suspend fun setMetadataServerUrl(url: String) = edit { it.setMetadataServerUrl(url) }
    val tmdbApiKey: Flow<String> = text(Keys.TMDB_API_KEY)
    suspend fun setTmdbApiKey(key: String) = edit(tmdbApiKeyEdit(key))
    val metadataMatchHealVersion: Flow<Int> = int(Keys.METADATA_MATCH_HEAL_VERSION, 0)
    suspend fun setMetadataMatchHealVersion(version: Int) = edit { it.setMetadataMatchHealVersion(version) }

    // An empty app-language tag means the app follows the system, so the default locale's BCP 47
    // tag is used instead.
    private fun appLanguage(): String =
        localeStore.currentTag.value.ifEmpty { java.util.Locale.getDefault().toLanguageTag() }

    // The port defaults to 53, the standard DNS port; the other fields read as off or empty.
    val dnsConfig: Flow<DnsConfig> = data.map { p ->
        DnsConfig(
            enabled = p[Keys.DNS_ENABLED] ?: false,
            host = p[Keys.DNS_HOST].orEmpty(),
            port = p[Keys.DNS_PORT] ?: 53,
            dohUrl = p[Keys.DNS_DOH_URL].orEmpty(),
        )
    }
    // The proxy settings are separate flows, but saveProxy writes all five in one edit.
    val proxyEnabled: Flow<Boolean> = flag(Keys.PROXY_ENABLED, false)
    val proxyHost: Flow<String> = text(Keys.PROXY_HOST)
    val proxyPort: Flow<Int> = int(Keys.PROXY_PORT, 0)
    val proxyUser: Flow<String> = text(Keys.PROXY_USER)
    val proxyPassword: Flow<String> = text(Keys.PROXY_PASS)

    // The DNS fields are written in one edit, so dnsConfig emits them as one consistent set.
    suspend fun saveDns(enabled: Boolean, host: String, port: Int, dohUrl: String) =
        edit { it.saveDns(enabled, host, port, dohUrl) }
    suspend fun saveProxy(enabled: Boolean, host: String, port: Int, username: String, password: String) =
        edit { it.saveProxy(enabled, host, port, username, password) }
    suspend fun setProxyPassword(password: String) = edit { it.setProxyPasswordEdit(password) }

    val downloadRoot: Flow<String> = text(Keys.DOWNLOAD_ROOT)
    suspend fun setDownloadRoot(path: String) = edit { DownloadRootSetter(path)(it) }
    val downloadsWifiOnly: Flow<Boolean> = flag(Keys.DOWNLOADS_WIFI_ONLY, false)
    suspend fun setDownloadsWifiOnly(enabled: Boolean) = edit { DownloadsWifiOnlySetter(enabled)(it) }
    val downloadWatchChoice: Flow<DownloadWatchChoice> = choice(Keys.DOWNLOAD_WATCH_CHOICE, DownloadWatchChoice.ASK)
    suspend fun setDownloadWatchChoice(choice: DownloadWatchChoice) = edit { DownloadWatchChoiceSetter(choice)(it) }

    val updateCheckOnStart: Flow<Boolean> = flag(Keys.UPDATE_CHECK_ON_START, true)
    suspend fun setUpdateCheckOnStart(value: Boolean) = edit { updateCheckOnStartEdit(it, value) }
    // Reads 0 when no check has been recorded.
    val lastUpdateCheckAt: Flow<Long> = read(Keys.LAST_UPDATE_CHECK_AT) { it ?: 0L }
    suspend fun recordUpdateCheck(at: Long) = edit(recordUpdateCheckBlock(at))

    // --- one-time migrations, backup and restore ------------------------------------------------

    /** Runs each one-time migration in one edit; each is gated by its own flag. */
    suspend fun runOneTimeMigrations() = edit { p ->
        AutoFrameRate416Migration(p)
        // The migrations run in order on the same MutablePreferences, so each sees what the
        // earlier ones wrote. If any throws, none of their writes is kept.
        AutoFrameRatePre12Migration(p)
        LiveLatency416Migration(p)
        SystemSansToJakartaMigration(p)
    }

    // All four backup bookkeeping keys are in notBackedUp, so they describe only this device's
    // last backup.
    val lastBackupAt: Flow<Long> = read(Keys.LAST_BACKUP_AT) { it ?: 0L }
    val lastBackupBytes: Flow<Long> = read(Keys.LAST_BACKUP_BYTES) { it ?: 0L }
    val lastBackupEncrypted: Flow<Boolean> = flag(Keys.LAST_BACKUP_ENCRYPTED, false)
    val lastBackupPath: Flow<String> = text(Keys.LAST_BACKUP_PATH)
    suspend fun recordBackup(at: Long, bytes: Long, encrypted: Boolean, path: String) =
        edit(recordBackupBlock(at, bytes, encrypted, path))

    /** The description of a restore that started and hasn't been dismissed; null when none. */
    val restoreInProgress: Flow<String?> = read(Keys.RESTORE_IN_PROGRESS) { it }
    // Resolves to the two-argument markRestoreStarted rather than this one-argument member, so the
    // call does not recurse.
    suspend fun markRestoreStarted(description: String) = edit { markRestoreStarted(it, description) }
    suspend fun clearRestoreMarker() = edit { ClearRestoreMarkerEdit()(it) }

    /** This install's identity, which a backup records; the id is made on first use. */
    suspend fun deviceIdentity(): DeviceIdentity {
        // A random UUID is written only when none is stored, so every later call returns the same
        // id. An edit is still opened on each call.
        edit { if (it[Keys.DEVICE_ID] == null) it[Keys.DEVICE_ID] = java.util.UUID.randomUUID().toString() }
        // Read after the edit has completed, so it sees an id written just now. The model string
        // comes from Build.MODEL.
        return DeviceIdentity(data.first()[Keys.DEVICE_ID].orEmpty(), android.os.Build.MODEL.orEmpty())
    }

    /** Device-bound keys a backup neither carries nor restores. */
    private val notBackedUp: Set<Preferences.Key<*>> = setOf(
        Keys.ACTIVE_PROFILE, Keys.LAST_LIVE_CHANNEL, Keys.BG_IMAGE_PATH, Keys.DOWNLOAD_ROOT,
        Keys.RESTORE_IN_PROGRESS, Keys.LAST_BACKUP_AT, Keys.LAST_BACKUP_BYTES, Keys.LAST_BACKUP_ENCRYPTED,
        Keys.LAST_BACKUP_PATH, Keys.LAST_UPDATE_CHECK_AT, Keys.TUNNELING_FAILED, Keys.DEVICE_ID,
    )

    /**
     * The settings sections of a backup: "settings" (the global keys by name) and the per-profile
     * objects keyed by profile id that [importBackup] reads back.
     */
    suspend fun exportBackup(): JSONObject {
        // One snapshot is taken, so every exported value reflects the same state.
        val p = data.first()
        val settings = JSONObject()
        // Covers the scalar keys registered in Keys and skips the device-bound ones. Absent keys
        // are left out, so defaults are never written into the backup.
        for (k in Keys.strings + Keys.bools + Keys.ints + Keys.longs + Keys.floats) {
            if (k !in notBackedUp) p[k]?.let { settings.put(k.name, it) }
        }
        // String sets become JSON arrays. No string-set key is in notBackedUp, so this loop needs
        // no check.
        for (k in Keys.stringSets) p[k]?.let { settings.put(k.name, org.json.JSONArray(it.toList())) }
        val out = JSONObject().put("settings", settings)
        // A profile's audio and subtitle languages share one object, such as
        // {"5":{"a":"en","s":"de"}} for profile 5.
        val languages = JSONObject()
        // Walks every stored entry, including the per-profile keys that Keys never registered.
        for ((key, value) in p.asMap()) {
            val name = key.name
            // Entries that match no per-profile prefix are skipped. No prefix starts another, so
            // the order of PROFILE_SECTIONS does not change which one matches.
            val prefix = PROFILE_SECTIONS.keys.firstOrNull { name.startsWith(it) } ?: continue
            // The suffix must parse as a Long, so "home_config_x" is skipped. The parse-and-print
            // round trip turns "home_config_007" into profile "7".
            val pid = name.removePrefix(prefix).toLongOrNull()?.toString() ?: continue
            when (prefix) {
                "pref_audio_lang_" -> languages.put(pid, (languages.optJSONObject(pid) ?: JSONObject()).put("a", value))
                "pref_sub_lang_" -> languages.put(pid, (languages.optJSONObject(pid) ?: JSONObject()).put("s", value))
                else -> {
                    val section = PROFILE_SECTIONS.getValue(prefix)
                    // A section object is created on the first entry that belongs to it, so
                    // sections with no stored entries are absent from the backup.
                    val obj = out.optJSONObject(section) ?: JSONObject().also { out.put(section, it) }
                    // JSON blobs travel as objects; one that no longer parses is left out.
                    val blob = section == "homeConfigs" || section == "sportsConfigs" || section == "startupChannels"
                    // Blob sections are parsed from their stored text. A value that is not a
                    // String, or not valid JSON, makes runCatching yield null, and continue skips
                    // that entry. Other sections keep the raw value, such as the boolean hide flag
                    // or the PIN text.
                    obj.put(pid, if (blob) runCatching { JSONObject(value as String) }.getOrNull() ?: continue else value)
                }
            }
        }
        // Added only when at least one profile has a language, in line with the other sections
        // being omitted when empty.
        if (languages.length() > 0) out.put("preferredLanguages", languages)
        return out
    }

    /**
     * Restores the settings sections of a backup. Per-profile entries apply only to
     * [existingProfileIds]; playlist ids are moved onto local ones through [sourceIdMap].
     */
    suspend fun importBackup(root: JSONObject, existingProfileIds: Set<Long>, sourceIdMap: Map<Long, Long>) = edit { p ->
        root.optJSONObject("settings")?.let { importGlobalSettings(p, it, sourceIdMap) }
        // The per-profile sections follow the global settings, and each runs only when present in
        // root. Everything shares one edit, so a throw in any step, such as a non-boolean in
        // hideNewCategories, leaves the store as it was before the import.
        root.optJSONObject("homeConfigs")?.let { importHomeConfigs(p, it, existingProfileIds, this) }
        root.optJSONObject("sportsConfigs")?.let { importSportsConfigs(p, it, this, existingProfileIds) }
        // The only per-profile section that also receives sourceIdMap.
        root.optJSONObject("startupChannels")?.let { importStartupChannels(p, it, existingProfileIds, sourceIdMap) }
        root.optJSONObject("startupModes")?.let { importStartupModes(p, it, existingProfileIds, this) }
        // Passes this repository so every imported PIN goes through normalizeCustomizePin.
        root.optJSONObject("customizePins")?.let { ImportCustomizePinsEdit(it, existingProfileIds, this)(p) }
        root.optJSONObject("hideNewCategories")?.let { ImportHideNewCategoriesEdit(it, existingProfileIds)(p) }
        root.optJSONObject("preferredLanguages")?.let { importPreferredLanguages(p, it, existingProfileIds) }
        // Runs after every section has been written, so it sees the restored startup modes and
        // channels of each existing profile.
        p.repairSpecificStartupModes(existingProfileIds)
    }

    /** Values of the wrong JSON type are skipped; the default playlist is kept only when mapped. */
    private fun importGlobalSettings(p: MutablePreferences, o: JSONObject, sourceIdMap: Map<Long, Long>) {
        // Keys missing from the backup leave local values untouched. A value of the wrong JSON
        // type, including JSON null, fails the cast and is skipped.
        for (k in Keys.strings) if (k !in notBackedUp) (o.opt(k.name) as? String)?.let { p[k] = it }
        for (k in Keys.bools) if (k !in notBackedUp) (o.opt(k.name) as? Boolean)?.let { p[k] = it }
        // Any JSON number is accepted and converted, so 3.7 becomes 3. The int and float loops
        // need no notBackedUp check because no int or float key is in that set.
        for (k in Keys.ints) (o.opt(k.name) as? Number)?.let { p[k] = it.toInt() }
        for (k in Keys.floats) (o.opt(k.name) as? Number)?.let { p[k] = it.toFloat() }
        for (k in Keys.longs) {
            if (k in notBackedUp) continue
            val v = (o.opt(k.name) as? Number)?.toLong() ?: continue
            // A backed-up default playlist is written only when sourceIdMap maps it: with 12
            // mapped to 40, 12 becomes 40. An unmapped id leaves the local default as it was.
            if (k == Keys.DEFAULT_SOURCE) sourceIdMap[v]?.let { p[k] = it } else p[k] = v
        }
        // A present array replaces the stored set completely. Non-string elements are dropped and
        // duplicates collapse into one.
        for (k in Keys.stringSets) o.optJSONArray(k.name)?.let { arr ->
            p[k] = (0 until arr.length()).mapNotNull { arr.opt(it) as? String }.toSet()
        }
    }

}
