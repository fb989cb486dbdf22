/*
 * Describes the Video & Playback settings as data and draws them. VIDEO_ROWS pairs each
 * VideoQuickRef (key, category, icon, title) with a VideoSetting that reads a Flow from
 * SettingsViewModel, lists the allowed values, writes one and labels one. The helpers switch,
 * choice, numbers and reset fill in the kind and the values. VideoSettingsPage and
 * VideoSettingRows filter the table by category and hand each entry to VideoSettingRow. That row
 * collects the current value, turns its kind into a value chip, and then steps, picks, browses or
 * confirms before calling write in a coroutine. CatchupSourceRows adds a row per playlist that
 * writes through the source repository.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.i18n.SupportedLocales
import tv.own.owntv.core.player.EnginePreference
import tv.own.owntv.core.player.SurroundMode
import tv.own.owntv.core.settings.LiveLatency
import tv.own.owntv.core.settings.PanelSection
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SubtitleStyle
import tv.own.owntv.core.theme.AnimationLevel
import tv.own.owntv.core.theme.AppFontFamily
import tv.own.owntv.core.timeshift.TimeshiftRules
import tv.own.owntv.player.ZoomMode
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.StorageBrowser

/** How a Video & Playback row shows and changes its value. */
private enum class VideoRowKind {
    /** OK flips it. */
    SWITCH,

    /** OK and ◀ ▶ step through the values, round. */
    CHOICE,

    /** OK steps up, ◀ ▶ down and up, within the values. */
    STEPPER,

    /** OK opens a picker of the values. */
    PICK,

    /** Shows how many are saved; OK asks, then forgets them. */
    RESET,

    /** Shows a folder; OK opens the folder browser. */
    FOLDER,
}

/**
 * The setting behind a row: how it is [read], the [values] it takes, how it is written and how a
 * value reads. A [VideoRowKind.RESET] row reads its saved count and is written with 0.
 */
private class VideoSetting<T : Any>(
    val kind: VideoRowKind,
    val read: SettingsViewModel.() -> Flow<T>,
    val values: SettingsViewModel.() -> List<T>,
    val write: suspend SettingsViewModel.(T) -> Unit,
    val label: @Composable (T) -> String,
)

/**
 * A switch's values are [false, true] and its label is empty, since the row draws a toggle instead
 * of text. OK calls step(1), which wraps: false (index 0) goes to true, and true (index 1) gives 2
 * mod 2 = 0, back to false.
 */
private fun switch(read: SettingsViewModel.() -> Flow<Boolean>, write: suspend SettingsViewModel.(Boolean) -> Unit) =
    VideoSetting(VideoRowKind.SWITCH, read, { listOf(false, true) }, write) { "" }

/**
 * The type is reified so enumValues can list the constants. Their declaration order is the order
 * OK and ◀ ▶ cycle through, and each constant is labelled by its name in words.
 */
private inline fun <reified E : Enum<E>> choice(
    noinline read: SettingsViewModel.() -> Flow<E>,
    noinline write: suspend SettingsViewModel.(E) -> Unit,
) = VideoSetting(VideoRowKind.CHOICE, read, { enumValues<E>().toList() }, write) { words(it.name) }

/**
 * Passes straight to the constructor, typed for Int. The caller chooses CHOICE, which wraps at the
 * ends, or STEPPER, which stops at the ends.
 */
private fun numbers(
    kind: VideoRowKind,
    read: SettingsViewModel.() -> Flow<Int>,
    values: SettingsViewModel.() -> List<Int>,
    write: suspend SettingsViewModel.(Int) -> Unit,
    label: @Composable (Int) -> String,
) = VideoSetting(kind, read, values, write, label)

/**
 * A reset row reads the saved count, has no values, and its write ignores the value it gets and
 * runs clear. The row never steps it: OK opens a confirm dialog, and confirming writes the current
 * count, which only triggers the clear.
 */
private fun reset(count: SettingsViewModel.() -> Flow<Int>, clear: suspend SettingsViewModel.() -> Unit) =
    VideoSetting(VideoRowKind.RESET, count, { emptyList() }, { clear() }) {
        // The count is both the plural quantity and the number in the text, so 1 and 5 pick their
        // own plural forms.
        pluralStringResource(R.plurals.settings_reset_player_choices_count, it, it)
    }

/** An enum name in words: EXO_FIRST reads "Exo first". */
internal fun words(name: String) = name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)

/**
 * The number of seconds is both the plural quantity and the formatted value.
 */
private val seconds: @Composable (Int) -> String = { pluralStringResource(R.plurals.settings_nav_hide_after_seconds, it, it) }
/**
 * Zero reads as the auto label, so 0 shows auto and 30 shows the seconds plural for 30.
 */
private val secondsOrAuto: @Composable (Int) -> String = { if (it == 0) stringResource(R.string.settings_vp_auto) else seconds(it) }
/**
 * Shared labels for percent and minutes rows; each formats the raw Int into its string resource.
 */
private val percent: @Composable (Int) -> String = { stringResource(R.string.common_percent, it) }
private val minutes: @Composable (Int) -> String = { stringResource(R.string.content_duration_minutes, it) }

/** The subtitle colours offered, "" (the stream's own) first, with their names. */
private val SUBTITLE_COLORS = linkedMapOf(
    "" to R.string.settings_subtitle_default,
    "#FFFFFF" to R.string.settings_clock_color_white,
    "#FFFF00" to R.string.settings_sub_color_yellow,
    "#9E9E9E" to R.string.settings_clock_color_grey,
)

/** The languages a preferred track language is chosen from, "" (none) first. */
private fun trackLanguages(): List<String> =
    listOf("") + SupportedLocales.pickerRows.map { it.languageTag.substringBefore('-') }.distinct()

/**
 * An empty code reads as auto. Any other code is named in its own language through
 * Locale.getDisplayLanguage, with the first letter raised to upper case.
 */
private val languageName: @Composable (String) -> String = { code ->
    if (code.isEmpty()) stringResource(R.string.settings_vp_auto)
    else Locale.forLanguageTag(code).let { it.getDisplayLanguage(it) }.replaceFirstChar(Char::uppercase)
}

/**
 * The Video & Playback rows, in category order: each [VideoQuickRef] names the category its
 * [VideoGroup] part shows it in (0 player, 1 picture, 2 frame rate, 3 streaming, 4 live, 5 live
 * tuning, 6 controls and resume, 7 multiview, 8 sound, 9 languages, 10 recording, 11 diagnostics),
 * then the guide's rows ([GUIDE]), the downloads' ([DOWNLOADS]), the hub's appearance rows ([APPEARANCE]) and the
 * movies' side panels ([PANELS]).
 */
private val VIDEO_ROWS: List<Pair<VideoQuickRef, VideoSetting<*>>> = listOf(
    VideoQuickRef("vp_live_engine", 0, OwnTVIcon.LIVE_TV, R.string.settings_vp_title_live_engine) to
        choice<EnginePreference>({ settings.liveEnginePreference }) { settings.setLiveEnginePreference(it) },
    VideoQuickRef("vp_vod_engine", 0, OwnTVIcon.MOVIES, R.string.settings_vp_title_vod_engine) to
        choice<EnginePreference>({ settings.vodEnginePreference }) { settings.setVodEnginePreference(it) },
    VideoQuickRef("vp_external", 0, OwnTVIcon.EXTERNAL, R.string.settings_vp_title_external) to VideoSetting(
        VideoRowKind.CHOICE,
        { combine(settings.externalPlayerMovies, settings.externalPlayerSeries) { movies, series -> movies to series } },
        { listOf(false to false, true to false, false to true, true to true) },
        { settings.setExternalPlayerMovies(it.first); settings.setExternalPlayerSeries(it.second) },
    ) { (movies, series) ->
        listOfNotNull(
            stringResource(R.string.common_nav_movies).takeIf { movies },
            stringResource(R.string.common_nav_series).takeIf { series },
        ).joinToString(dotSeparator()).ifEmpty { stringResource(R.string.common_off) }
    },
    VideoQuickRef("vp_vod_buffer", 3, OwnTVIcon.VOD, R.string.settings_vp_title_vod_buffer) to
        numbers(VideoRowKind.CHOICE, { settings.vodBufferSecs }, { settings.vodBufferChoicesSecs }, { settings.setVodBufferSecs(it) }, secondsOrAuto),
    VideoQuickRef("vp_vod_timeout", 3, OwnTVIcon.CLOCK, R.string.settings_vp_title_vod_timeout) to
        numbers(VideoRowKind.CHOICE, { settings.vodNetworkTimeoutSecs }, { settings.vodNetworkTimeoutChoicesSecs }, { settings.setVodNetworkTimeoutSecs(it) }, secondsOrAuto),
    VideoQuickRef("vp_vod_reconnects", 3, OwnTVIcon.REFRESH, R.string.settings_vp_title_vod_reconnects) to
        numbers(VideoRowKind.CHOICE, { settings.vodReconnects }, { settings.vodReconnectChoices }, { settings.setVodReconnects(it) }) { "$it" },
    VideoQuickRef("vp_hw", 1, OwnTVIcon.VIDEO, R.string.settings_vp_title_hw) to
        switch({ settings.hwDecoding }) { settings.setHwDecoding(it) },
    VideoQuickRef("vp_sw_above_1080p", 1, OwnTVIcon.VIDEO, R.string.settings_vp_title_sw_above_1080p) to
        switch({ settings.softwareDecodeAbove1080p }) { settings.setSoftwareDecodeAbove1080p(it) },
    VideoQuickRef("vp_hdr", 1, OwnTVIcon.SUN, R.string.settings_vp_title_hdr) to
        switch({ settings.preferSdr }) { settings.setPreferSdr(it) },
    VideoQuickRef("vp_max_quality", 1, OwnTVIcon.ASPECT, R.string.settings_vp_title_max_quality) to
        numbers(VideoRowKind.CHOICE, { settings.maxVideoHeight }, { settings.maxVideoHeightChoices }, { settings.setMaxVideoHeight(it) }) {
            // A height of 0 reads as auto; any other height is formatted with the height string.
            if (it == 0) stringResource(R.string.settings_vp_auto) else stringResource(R.string.settings_vp_height, it)
        },
    VideoQuickRef("vp_tunneled", 1, OwnTVIcon.LAYERS, R.string.settings_title_tunneled) to
        switch({ settings.tunneledPlayback }) { settings.setTunneledPlayback(it) },
    VideoQuickRef("vp_zoom", 1, OwnTVIcon.ZOOM, R.string.settings_vp_title_zoom) to VideoSetting(
        VideoRowKind.PICK, { settings.defaultZoom }, { ZoomMode.entries.map { it.name } }, { settings.setDefaultZoom(it) },
    ) { name -> stringResource((ZoomMode.entries.firstOrNull { it.name == name } ?: ZoomMode.FIT).labelRes) },
    VideoQuickRef("vp_reset_zoom", 1, OwnTVIcon.ZOOM, R.string.settings_title_saved_zoom) to
        reset({ db.playbackPrefsDao().observeZoomCount() }) { db.playbackPrefsDao().clearZoom() },
    VideoQuickRef("vp_afr", 2, OwnTVIcon.MOTION, R.string.settings_vp_title_afr) to
        switch({ settings.autoFrameRate }) { settings.setAutoFrameRate(it) },
    VideoQuickRef("vp_afr_pause", 2, OwnTVIcon.PAUSE, R.string.settings_vp_title_afr_pause) to
        numbers(VideoRowKind.STEPPER, { settings.afrPauseSecs }, { (0..settings.afrPauseMaxSecs).toList() }, { settings.setAfrPauseSecs(it) }, seconds),
    VideoQuickRef("vp_afr_resolution", 2, OwnTVIcon.ASPECT, R.string.settings_vp_title_afr_resolution) to
        switch({ settings.afrMatchResolution }) { settings.setAfrMatchResolution(it) },
    VideoQuickRef("vp_volume", 8, OwnTVIcon.VOLUME_HIGH, R.string.settings_vp_title_volume) to
        numbers(VideoRowKind.STEPPER, { settings.defaultVolume }, { (0..150 step 10).toList() }, { settings.setDefaultVolume(it) }, percent),
    VideoQuickRef("vp_reset_volume", 8, OwnTVIcon.VOLUME_HIGH, R.string.settings_title_saved_volume) to
        reset({ db.playbackPrefsDao().observeVolumeCount() }) { db.playbackPrefsDao().clearVolume() },
    VideoQuickRef("vp_surround", 8, OwnTVIcon.HEADPHONES, R.string.settings_vp_title_surround) to
        choice<SurroundMode>({ settings.surroundMode }) { settings.setSurroundMode(it) },
    VideoQuickRef("vp_passthrough", 8, OwnTVIcon.AUDIO, R.string.settings_vp_title_passthrough) to
        switch({ settings.audioPassthrough }) { settings.setAudioPassthrough(it) },
    VideoQuickRef("vp_night_mode", 8, OwnTVIcon.BEDTIME, R.string.settings_vp_title_night_mode) to
        switch({ settings.nightMode }) { settings.setNightMode(it) },
    VideoQuickRef("vp_volume_leveling", 8, OwnTVIcon.VOLUME_LOW, R.string.settings_vp_title_volume_leveling) to
        switch({ settings.volumeLevelling }) { settings.setVolumeLevelling(it) },
    VideoQuickRef("vp_audio_sync", 8, OwnTVIcon.AUDIO, R.string.settings_vp_title_audio_sync) to
        numbers(VideoRowKind.STEPPER, { settings.audioDelayMs }, { (-1000..1000 step 50).toList() }, { settings.setAudioDelayMs(it) }) {
            // Values run from -1000 to 1000 in steps of 50, 41 in all. A saved value off that
            // grid, such as 30, makes the first ◀ or ▶ snap to the first value at or above it,
            // which is 50.
            stringResource(R.string.settings_vp_ms, it)
        },
    VideoQuickRef("vp_output_audio_delay", 8, OwnTVIcon.AUDIO, R.string.settings_vp_title_output_audio_delay) to
        numbers(VideoRowKind.STEPPER, { outputAudioDelayMs }, { (-1000..1000 step 50).toList() }, { setOutputAudioDelay(it) }) {
            // Unlike its neighbours, this row reads and writes through members of the view model
            // itself, not through settings.
            stringResource(R.string.settings_vp_ms, it)
        },
    VideoQuickRef("vp_audio_lang", 9, OwnTVIcon.LANGUAGE, R.string.settings_vp_title_audio_lang) to
        VideoSetting(VideoRowKind.PICK, { settings.preferredAudioLang }, { trackLanguages() }, { settings.setPreferredAudioLang(it) }, languageName),
    VideoQuickRef("vp_sub_lang", 9, OwnTVIcon.LANGUAGE, R.string.settings_vp_title_sub_lang) to
        VideoSetting(VideoRowKind.PICK, { settings.preferredSubLang }, { trackLanguages() }, { settings.setPreferredSubLang(it) }, languageName),
    VideoQuickRef("sub_search_filter", 9, OwnTVIcon.SEARCH, R.string.settings_title_sub_search_filter) to
        switch({ settings.subSearchFilterEnabled }) { settings.setSubSearchFilterEnabled(it) },
    VideoQuickRef("sub_search_langs", 9, OwnTVIcon.SEARCH, R.string.settings_title_sub_search_langs) to
        VideoSetting(VideoRowKind.PICK, { settings.subSearchLanguages }, { trackLanguages() }, { settings.setSubSearchLanguages(it) }, languageName),
    VideoQuickRef("vp_sub_style", 9, OwnTVIcon.TEXT_SIZE, R.string.settings_vp_title_sub_style) to
        switch({ settings.subtitleStyleEnabled }) { settings.setSubtitleStyleEnabled(it) },
    VideoQuickRef("vp_sub_size", 9, OwnTVIcon.TEXT_SIZE, R.string.settings_vp_title_sub_size) to VideoSetting(
        VideoRowKind.CHOICE, { settings.subtitleScaleExo }, { listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f) }, { settings.setSubtitleScaleExo(it) },
    ) { percent((it * 100).roundToInt()) },
    VideoQuickRef("vp_sub_size_mpv", 9, OwnTVIcon.TEXT_SIZE, R.string.settings_vp_title_sub_size_mpv) to VideoSetting(
        VideoRowKind.CHOICE, { settings.subtitleScaleMpv }, { listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f) }, { settings.setSubtitleScaleMpv(it) },
    ) { percent((it * 100).roundToInt()) },
    VideoQuickRef("vp_sub_font", 9, OwnTVIcon.TEXT_SIZE, R.string.settings_vp_title_sub_font) to VideoSetting(
        VideoRowKind.PICK, { settings.subtitleFont.map { it?.name.orEmpty() } }, { listOf("") + AppFontFamily.entries.map { it.name } },
        { name -> settings.setSubtitleFont(AppFontFamily.entries.firstOrNull { it.name == name }) },
    ) { if (it.isEmpty()) stringResource(R.string.settings_subtitle_default) else words(it) },
    VideoQuickRef("vp_sub_color", 9, OwnTVIcon.PALETTE, R.string.settings_vp_title_sub_color) to VideoSetting(
        VideoRowKind.CHOICE, { settings.subtitleColor }, { SUBTITLE_COLORS.keys.toList() }, { settings.setSubtitleColor(it) },
    ) { stringResource(SUBTITLE_COLORS[it] ?: R.string.settings_subtitle_default) },
    VideoQuickRef("vp_sub_position", 9, OwnTVIcon.ASPECT, R.string.settings_vp_title_sub_position) to
        choice<SubtitleStyle.Position>({ settings.subtitlePosition }) { settings.setSubtitlePosition(it) },
    VideoQuickRef("vp_sub_background", 9, OwnTVIcon.LAYERS, R.string.settings_vp_title_sub_background) to
        numbers(VideoRowKind.CHOICE, { settings.subtitleBgOpacity }, { listOf(-1, 0, 25, 50, 75, 100) }, { settings.setSubtitleBgOpacity(it) }) {
            // Values that SubtitleStyle.hasOpacity rejects read as the default label; the others
            // read as a percent.
            if (SubtitleStyle.hasOpacity(it)) percent(it) else stringResource(R.string.settings_subtitle_default)
        },
    VideoQuickRef("vp_channel_numbers", 4, OwnTVIcon.CH_NAV, R.string.settings_vp_title_channel_numbers) to
        switch({ settings.directTune }) { settings.setDirectTune(it) },
    VideoQuickRef("vp_live_preview", 4, OwnTVIcon.PLAY_CIRCLE, R.string.settings_vp_title_live_preview) to
        switch({ settings.livePreviewEnabled }) { settings.setLivePreviewEnabled(it) },
    VideoQuickRef("vp_preview_audio", 4, OwnTVIcon.VOLUME_HIGH, R.string.settings_vp_title_preview_audio) to
        switch({ settings.livePreviewAudio }) { settings.setLivePreviewAudio(it) },
    VideoQuickRef("vp_timeshift", 4, OwnTVIcon.PAUSE, R.string.settings_vp_title_timeshift) to
        switch({ settings.timeshiftEnabled }) { settings.setTimeshiftEnabled(it) },
    VideoQuickRef("vp_timeshift_window", 4, OwnTVIcon.HISTORY, R.string.settings_vp_title_timeshift_window) to numbers(
        VideoRowKind.STEPPER, { settings.timeshiftWindowMinutes },
        { (TimeshiftRules.MIN_WINDOW_MINUTES..TimeshiftRules.MAX_WINDOW_MINUTES step 5).toList() },
        { settings.setTimeshiftWindowMinutes(it) }, minutes,
    ),
    VideoQuickRef("vp_live_left_right", 4, OwnTVIcon.SEEK_BACK, R.string.settings_vp_title_live_left_right) to
        switch({ settings.liveLeftRightRewinds }) { settings.setLiveLeftRightRewinds(it) },
    VideoQuickRef("vp_live_latency", 5, OwnTVIcon.LIVE_DOT, R.string.settings_vp_title_live_latency) to
        choice<LiveLatency>({ settings.liveLatencyMode }) { settings.setLiveLatencyMode(it) },
    VideoQuickRef("vp_preroll", 5, OwnTVIcon.CLOCK, R.string.settings_vp_title_preroll) to
        numbers(VideoRowKind.STEPPER, { settings.livePrerollSecs }, { (0..30).toList() }, { settings.setLivePrerollSecs(it) }, seconds),
    VideoQuickRef("vp_tune_timeout", 5, OwnTVIcon.CLOCK, R.string.settings_vp_title_tune_timeout) to
        numbers(VideoRowKind.STEPPER, { settings.liveTuneTimeoutSecs }, { (0..60 step 5).toList() }, { settings.setLiveTuneTimeoutSecs(it) }, seconds),
    VideoQuickRef("vp_seek_step", 6, OwnTVIcon.SEEK_FORWARD, R.string.settings_vp_title_seek_step) to
        numbers(VideoRowKind.STEPPER, { settings.seekStepSec }, { (5..60 step 5).toList() }, { settings.setSeekStepSec(it) }, seconds),
    VideoQuickRef("vp_rewind_step", 6, OwnTVIcon.REWIND, R.string.settings_vp_title_rewind_step) to
        numbers(VideoRowKind.STEPPER, { settings.liveRewindStepSec }, { (5..60 step 5).toList() }, { settings.setLiveRewindStepSec(it) }, seconds),
    VideoQuickRef("vp_resume", 6, OwnTVIcon.HISTORY, R.string.settings_vp_title_resume) to
        choice<SettingsRepository.ResumeMode>({ settings.resumeMode }) { settings.setResumeMode(it) },
    VideoQuickRef("vp_autoplay", 6, OwnTVIcon.AUTOPLAY_NEXT, R.string.settings_vp_title_autoplay) to
        switch({ settings.autoPlayNext }) { settings.setAutoPlayNext(it) },
    VideoQuickRef("vp_multiview", 7, OwnTVIcon.TILES, R.string.settings_vp_title_multiview) to
        switch({ settings.multiviewEnabled }) { settings.setMultiviewEnabled(it) },
    VideoQuickRef("vp_multiview_tiles", 7, OwnTVIcon.GRID, R.string.settings_vp_title_multiview_tiles) to
        numbers(VideoRowKind.STEPPER, { settings.multiviewTiles }, { (1..4).toList() }, { applyMultiviewTiles(false, it) }) { "$it" },
    VideoQuickRef("vp_mini", 7, OwnTVIcon.PIP, R.string.settings_vp_title_mini) to
        switch({ settings.pipEnabled }) { settings.setPipEnabled(it) },
    VideoQuickRef("rec_reserve", 10, OwnTVIcon.REC, R.string.settings_rec_title_reserve) to
        switch({ settings.recordingReserveConnection }) { settings.setRecordingReserveConnection(it) },
    VideoQuickRef("rec_watching", 10, OwnTVIcon.REC, R.string.settings_rec_title_watching) to
        switch({ settings.recordWhatImWatching }) { settings.setRecordWhatImWatching(it) },
    VideoQuickRef("rec_pre_roll", 10, OwnTVIcon.CLOCK, R.string.settings_rec_title_pre_roll) to
        numbers(VideoRowKind.STEPPER, { settings.recordingPreRollMinutes }, { (0..30).toList() }, { settings.setRecordingPreRollMinutes(it) }, minutes),
    VideoQuickRef("rec_post_roll", 10, OwnTVIcon.CLOCK, R.string.settings_rec_title_post_roll) to
        numbers(VideoRowKind.STEPPER, { settings.recordingPostRollMinutes }, { (0..30).toList() }, { settings.setRecordingPostRollMinutes(it) }, minutes),
    VideoQuickRef("vp_measured_stats", 11, OwnTVIcon.INFO, R.string.settings_vp_title_measured_stats) to
        switch({ settings.measuredStreamStats }) { settings.setMeasuredStreamStats(it) },
    VideoQuickRef("vp_logging", 11, OwnTVIcon.WARNING, R.string.settings_vp_title_logging) to
        switch({ settings.detailedDiagnostics }) { settings.setDetailedDiagnostics(it) },
    VideoQuickRef("epg_offset", GUIDE, OwnTVIcon.EPG, R.string.settings_title_epg_offset) to
        numbers(VideoRowKind.STEPPER, { settings.epgOffsetMinutes }, { settings.epgOffsetRangeMinutes.step(15).toList() }, { settings.setEpgOffsetMinutes(it) }, minutes),
    VideoQuickRef("guide_days", GUIDE, OwnTVIcon.EPG, R.string.settings_title_guide_days) to
        numbers(VideoRowKind.STEPPER, { settings.guideDaysToKeep }, { (1..14).toList() }, { settings.setGuideDaysToKeep(it) }) {
            // Days use a plural string, with the count as both the quantity and the number shown.
            pluralStringResource(R.plurals.settings_epg_guide_days_value, it, it)
        },
    VideoQuickRef("catchup", GUIDE, OwnTVIcon.CLOCK, R.string.settings_title_catchup) to
        VideoSetting(VideoRowKind.CHOICE, { settings.catchupTimezone }, { SettingsRepository.CatchupTimezone.entries }, { settings.setCatchupTimezone(it) }) {
            // UTC is shown as its bare name, because words would turn it into "Utc"; every other
            // time zone choice goes through words.
            if (it == SettingsRepository.CatchupTimezone.UTC) it.name else words(it.name)
        },
    VideoQuickRef("reminders", GUIDE, OwnTVIcon.CLOCK, R.string.settings_title_reminders) to
        choice<SettingsRepository.ReminderMode>({ settings.reminderMode }) { settings.setReminderMode(it) },
    VideoQuickRef("reminder_lead", GUIDE, OwnTVIcon.CLOCK, R.string.settings_title_reminder_lead) to
        numbers(VideoRowKind.STEPPER, { settings.reminderLeadMinutes }, { (1..30).toList() }, { settings.setReminderLeadMinutes(it) }, minutes),
    VideoQuickRef("catchup_player", GUIDE, OwnTVIcon.CATCHUP, R.string.settings_catchup_player) to
        choice<SettingsRepository.CatchupPlayer>({ settings.catchupPlayer }) { settings.setCatchupPlayer(it) },
    VideoQuickRef("guide_sort", GUIDE, OwnTVIcon.SORT, R.string.settings_title_guide_sort) to
        choice<SettingsRepository.GuideSort>({ settings.sortGuide }) { settings.setSortGuide(it) },
    VideoQuickRef("downloads_wifi_only", DOWNLOADS, OwnTVIcon.DOWNLOADS, R.string.settings_title_downloads_wifi_only) to
        switch({ settings.downloadsWifiOnly }) { settings.setDownloadsWifiOnly(it) },
    VideoQuickRef("download_watch", DOWNLOADS, OwnTVIcon.DOWNLOADS, R.string.settings_title_download_watch) to
        choice<SettingsRepository.DownloadWatchChoice>({ settings.downloadWatchChoice }) { settings.setDownloadWatchChoice(it) },
    VideoQuickRef("download_root", DOWNLOADS, OwnTVIcon.FOLDER, R.string.settings_title_download_root) to
        VideoSetting(VideoRowKind.FOLDER, { settings.downloadRoot }, { emptyList() }, { settings.setDownloadRoot(it) }) {
            // An empty path reads as app storage. A FOLDER row has no list of values, so only the
            // folder browser ever changes it.
            it.ifEmpty { stringResource(R.string.content_storage_app) }
        },
    VideoQuickRef("animations", APPEARANCE, OwnTVIcon.MOTION, R.string.settings_title_animations) to
        choice<AnimationLevel>({ settings.animationLevel }) { settings.setAnimationLevel(it) },
    VideoQuickRef("brand_accent", APPEARANCE, OwnTVIcon.PALETTE, R.string.settings_title_brand_accent) to
        switch({ settings.brandAccentTriangle }) { settings.setBrandAccentTriangle(it) },
    VideoQuickRef("vod_layout", APPEARANCE, OwnTVIcon.GRID, R.string.settings_title_vod_layout) to VideoSetting(
        VideoRowKind.PICK, { settings.vodLayout }, { SettingsRepository.VodLayout.entries }, { settings.setVodLayout(it) },
    ) { words(it.name) },
    VideoQuickRef("panel_category", PANELS, OwnTVIcon.PANEL_WIDTH, R.string.settings_panel_width_categories) to numbers(
        VideoRowKind.STEPPER, { settings.panelShares(PanelSection.MOVIES).map { it.category } }, { (10..80 step 5).toList() },
        { category -> setMoviesPanels { PanelShares(category.coerceAtMost(90 - it.preview), 0, it.preview) } }, percent,
    ),
    VideoQuickRef("panel_preview", PANELS, OwnTVIcon.PANEL_WIDTH, R.string.settings_panel_width_preview) to numbers(
        VideoRowKind.STEPPER, { settings.panelShares(PanelSection.MOVIES).map { it.preview } }, { listOf(0) + (10..80 step 5) },
        { preview -> setMoviesPanels { PanelShares(it.category, 0, preview.coerceAtMost(90 - it.category)) } }, percent,
    ),
)

/** The category of the guide's rows (the help table's guide keys), shown on the hub's Guide page. */
internal const val GUIDE = 12

/** The category of the downloads' rows, shown on the hub's Downloads page. */
internal const val DOWNLOADS = 13

/** The category of the appearance rows the hub draws in place, after its theme, accent and display size. */
internal const val APPEARANCE = 14

/** The category of the side panels' rows, shown on the hub's panel widths page. */
internal const val PANELS = 15

/** Saves the movies' panels [change] makes of the saved ones, the list taking what the other two leave. */
private suspend fun SettingsViewModel.setMoviesPanels(change: (PanelShares) -> PanelShares) {
    // Takes the currently saved movie panel shares as the first emission of their flow, then
    // applies the row's change to them.
    val next = change(settings.panelShares(PanelSection.MOVIES).first())
    // The list gets whatever is left. The two rows that call this cap category + preview at 90, so
    // the list keeps at least 10. For example, with preview 30, a chosen category of 80 is capped
    // to 60, and the list gets 100 - 60 - 30 = 10.
    settings.setPanelShares(PanelSection.MOVIES, true, next.copy(list = 100 - next.category - next.preview))
}

/** The hub's glyph of each group. */
internal val VideoGroup.icon: OwnTVIcon
    get() = when (this) {
        // This when has no else branch, so as an expression it must name every VideoGroup entry;
        // adding a group means giving it a glyph here.
        VideoGroup.PLAYER -> OwnTVIcon.PLAY_CIRCLE
        VideoGroup.PICTURE -> OwnTVIcon.VIDEO
        VideoGroup.SOUND -> OwnTVIcon.AUDIO
        VideoGroup.LIVE -> OwnTVIcon.LIVE_TV
        VideoGroup.WATCHING -> OwnTVIcon.REC
        VideoGroup.DIAGNOSTICS -> OwnTVIcon.INFO
    }

/**
 * The page of one Video & Playback group (or of the guide, the downloads or the side panels): each
 * part's label over the rows of its categories, then the rows [extra] draws.
 */
@Composable
internal fun VideoSettingsPage(
    titleRes: Int,
    groupParts: List<Pair<Int, List<Int>>>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    extra: @Composable (SettingsViewModel) -> Unit = {},
) {
    // The view model comes from Koin and is handed to every row and to extra.
    val vm = koinViewModel<SettingsViewModel>()
    // Rows keep their VIDEO_ROWS order within a part, whatever order the part lists its categories
    // in. A category named in two parts shows its rows under both.
    val parts = groupParts.map { (label, categories) -> label to VIDEO_ROWS.filter { it.first.section in categories } }
    // The subtitle counts only the rows from the table; rows drawn by extra are not included.
    val count = parts.sumOf { it.second.size }
    // Everything goes into one StageFullPage, so the headings, the rows and extra all scroll
    // together in its rows column.
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.common_nav_settings)),
        title = stringResource(titleRes),
        subtitle = pluralStringResource(R.plurals.settings_setting_count, count, count),
        onBack = onBack,
        modifier = modifier,
    ) {
        // The first part's heading gets no top gap, so the list starts flush under the page title.
        parts.forEachIndexed { i, (label, rows) ->
            StageSettingsHeading(stringResource(label), rows.size, first = i == 0)
            // The table holds VideoSetting<*>. The unchecked cast lets one generic row take each
            // entry, and values only ever pass from that setting's own read and values into its
            // own write.
            @Suppress("UNCHECKED_CAST")
            rows.forEach { (ref, setting) -> VideoSettingRow(vm, ref, setting as VideoSetting<Any>) }
        }
        // Extra is drawn after every part, in the same column, and gets the same view model;
        // CatchupSourceRows is drawn this way.
        extra(vm)
    }
}

/** The offsets a playlist's catch-up can run on, "" (the device's time zone) first. */
private val CATCHUP_OFFSETS = listOf("") + (-12..14).map { "GMT%s%02d:00".format(Locale.ROOT, if (it < 0) "-" else "+", abs(it)) }

/**
 * A row per playlist for the offset its catch-up runs on, which catch-up URLs take while the
 * catch-up time zone follows the provider.
 */
@Composable
internal fun CatchupSourceRows(vm: SettingsViewModel) {
    // Playlists are collected with the lifecycle, so each saved offset change comes back through
    // this state and redraws its row.
    val sources by vm.sources.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The heading borrows the explaining line of the "catchup_sources" key as its text and shows
    // the number of playlists.
    StageSettingsHeading(settingWords("catchup_sources", "", null).line.orEmpty(), sources.size)
    sources.forEach { source ->
        val at = CATCHUP_OFFSETS.indexOf(source.catchupTimezone.orEmpty()).coerceAtLeast(0)
        // The position comes from the line above: a null or unknown offset maps to index 0, the
        // device's time zone.
        fun step(by: Int) {
            // The list is "" plus GMT-12:00 through GMT+14:00, 28 entries. Stepping wraps, so ▶
            // from GMT+14:00 (index 27) gives (27 + 1) mod 28 = 0, the device zone, and ◀ from
            // there goes back to GMT+14:00.
            val next = CATCHUP_OFFSETS[(at + by).mod(CATCHUP_OFFSETS.size)]
            // The device zone is stored as null, not as an empty string. The update runs in the
            // composition's scope, and the row changes only once the sources flow emits again.
            scope.launch { vm.sourceRepository.updateSource(source.copy(catchupTimezone = next.ifEmpty { null })) }
        }
        // OK steps forward by one; ◀ and ▶ reach onAdjust with -1 and +1.
        StageSettingRow(
            OwnTVIcon.CATCHUP, source.name, stringResource(R.string.settings_catchup_timezone_per_playlist_description),
            SettingValue.Stepper(CATCHUP_OFFSETS[at].ifEmpty { stringResource(R.string.settings_vp_auto) }),
            onClick = { step(1) }, onAdjust = { step(it) },
        )
    }
}

/** The rows of [category] drawn in place, as the hub draws its appearance rows. */
@Composable
internal fun VideoSettingRows(category: Int) {
    // Draws one category's rows bare, without a page, heading or count, for a host that supplies
    // its own layout.
    val vm = koinViewModel<SettingsViewModel>()
    @Suppress("UNCHECKED_CAST")
    VIDEO_ROWS.filter { it.first.section == category }.forEach { (ref, setting) -> VideoSettingRow(vm, ref, setting as VideoSetting<Any>) }
}

/** One row drawn after its setting's kind, with the words and help of its key. */
@Composable
private fun <T : Any> VideoSettingRow(vm: SettingsViewModel, ref: VideoQuickRef, setting: VideoSetting<T>) {
    // The flow is built once per view model instead of on every recomposition. It starts as null,
    // and until its first value the row shows empty text and stepping does nothing.
    val current by remember(vm) { setting.read(vm) }.collectAsStateWithLifecycle(null)
    // The values are also computed once per view model, so a list built from a setting, such as
    // the frame-rate pause range, is read when the row first appears.
    val values = remember(vm) { setting.values(vm) }
    // A label for every value is built on each composition; the segmented chip, the picker and the
    // help use them. Reset and folder rows have no values, so this list is empty for them.
    val labels = values.map { setting.label(it) }
    val scope = rememberCoroutineScope()
    // One flag serves the picker, the folder browser and the reset confirm; the row's kind decides
    // which of them it opens.
    var asking by remember { mutableStateOf(false) }
    // Writes run in the row's coroutine scope. The chip changes only when the read flow emits the
    // saved value.
    fun set(value: T) { scope.launch { setting.write(vm, value) } }
    fun step(by: Int) {
        val value = current ?: return
        // A saved value that is not in the list gives -1.
        val at = values.indexOf(value)
        val next = when (setting.kind) {
            // A stepper stops at its ends. With volume 0..150 by 10, ▶ at 150 stays 150 and
            // nothing is written, and an off-grid 145 snaps to 150 in either direction. Other
            // kinds wrap with mod, and an unknown value (-1) with ▶ lands on the first entry.
            VideoRowKind.STEPPER -> if (at < 0) values.firstOrNull { it as Int >= value as Int } ?: values.last()
                else values[(at + by).coerceIn(0, values.lastIndex)]
            else -> values[(at + by).mod(values.size)]
        }
        // When the next value equals the current one, as at a stepper's end, nothing is written.
        if (next != value) set(next)
    }
    // The words come by the row's key, with the resolved title and optional description handed in.
    val words = settingWords(ref.key, stringResource(ref.titleRes), ref.descRes?.let { stringResource(it) })
    // The chip text is the current value's label, or empty before the first value arrives.
    val text = current?.let { setting.label(it) }.orEmpty()
    val value = when (setting.kind) {
        VideoRowKind.SWITCH -> SettingValue.Switch(current == true)
        // A choice with three values or fewer shows every option as a segment. Longer ones show
        // only the current label, so the external-player row's four pairs show as a stepper.
        VideoRowKind.CHOICE -> if (values.size <= 3) SettingValue.Segmented(labels, values.indexOf(current)) else SettingValue.Stepper(text)
        VideoRowKind.STEPPER -> SettingValue.Stepper(text)
        VideoRowKind.PICK, VideoRowKind.FOLDER -> SettingValue.Choice(text)
        // The reset chip reads as holding something only when the saved count is above zero.
        VideoRowKind.RESET -> SettingValue.Saved(text, (current as? Int ?: 0) > 0)
    }
    // Only CHOICE and STEPPER rows take ◀ and ▶; on the other rows those keys move focus as usual.
    val adjustable = setting.kind == VideoRowKind.CHOICE || setting.kind == VideoRowKind.STEPPER
    // OK opens the dialog for PICK, RESET and FOLDER rows, and steps forward by one for SWITCH,
    // CHOICE and STEPPER rows. Only PICK rows give their labels as options for the help.
    StageSettingRow(
        ref.icon, words.title, words.line, value,
        onClick = { if (setting.kind in listOf(VideoRowKind.PICK, VideoRowKind.RESET, VideoRowKind.FOLDER)) asking = true else step(1) },
        help = settingHelp(ref.key, words.title, null, value, options = labels.takeIf { setting.kind == VideoRowKind.PICK }),
        onAdjust = if (adjustable) { by -> step(by) } else null,
    )
    if (asking && setting.kind == VideoRowKind.PICK) {
        // Picker keys are value indices turned into strings. The current one is "-1" when the
        // saved value is missing from the list, and onSelect turns the chosen key back into an
        // index.
        PickerDialog(
            words.title, values.indices.map { "$it" to labels[it] }, values.indexOf(current).toString(),
            onSelect = { asking = false; set(values[it.toInt()]) }, onDismiss = { asking = false },
        )
    }
    if (asking && setting.kind == VideoRowKind.FOLDER) {
        // The folder's absolute path is cast to T, since a FOLDER row's setting holds a String
        // path.
        @Suppress("UNCHECKED_CAST")
        StorageBrowser(words.title, BrowseMode.FOLDER, { asking = false; set(it.absolutePath as T) }, { asking = false })
    }
    if (asking && setting.kind == VideoRowKind.RESET) {
        // The row's explaining line is the confirm message. Confirming writes the current count,
        // which the reset setting's write ignores before clearing.
        ConfirmDialog(
            words.title, words.line.orEmpty(),
            onConfirm = { asking = false; current?.let(::set) }, onDismiss = { asking = false },
            confirmTextRes = R.string.common_reset,
        )
    }
}
