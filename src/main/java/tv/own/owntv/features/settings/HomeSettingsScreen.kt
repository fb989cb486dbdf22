/*
 * Renders the home-screen settings page. It covers the trending row and its layout, the order and
 * visibility of each section row, which content kinds feed keep watching, the hero preview, and
 * Android TV home integration. Values are collected from two view models' flows, and every change
 * goes back through their setters, so the page redraws when the flows emit. Reordering relies on
 * two pieces of local state: movingRow marks the row in move mode, whose arrow keys call vm.move,
 * and actionsRow marks the row whose action column is open. trendingStatusText turns trending
 * availability into a status line, and HomeSwitchRow builds the repeated switch rows.
 */
package tv.own.owntv.features.settings

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.model.HeroKind
import tv.own.owntv.core.model.HomeRow
import tv.own.owntv.core.model.HomeTrendingStyle
import tv.own.owntv.core.trending.TrendingAvailability
import tv.own.owntv.features.home.displayLabel
import tv.own.owntv.features.home.displayTitle
import tv.own.owntv.features.home.settingsDescription
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * Back from the page goes through StageFullPage's onBack, except while a row is being moved. Then
 * the BackHandler at the end of this function only ends move mode.
 */
@Composable
fun HomeSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Home row settings come from HomeSettingsViewModel, while the Android TV home switch and its
    // refresh state come from SettingsViewModel.
    val vm: HomeSettingsViewModel = koinViewModel()
    val settingsVm: SettingsViewModel = koinViewModel()
    val config by vm.config.collectAsStateWithLifecycle()
    val trendingAvailability by vm.trendingAvailability.collectAsStateWithLifecycle()
    val heroPreviewEnabled by vm.heroPreviewEnabled.collectAsStateWithLifecycle()
    val androidTvHomeEnabled by settingsVm.androidTvHomeEnabled.collectAsStateWithLifecycle()
    val tvHomeRefresh by settingsVm.tvHomeRefresh.collectAsStateWithLifecycle()
    // Trending counts as enabled unless HomeRow.TRENDING is in the hidden set, so a config with no
    // hidden rows shows it.
    val trendingEnabled = HomeRow.TRENDING !in config.hidden
    val trendingStatus = trendingStatusText(
        hidden = !trendingEnabled,
        availability = trendingAvailability,
    )
    val firstFocus = remember { FocusRequester() }
    val settingsActionsFocus = remember { FocusRequester() }
    // Every HomeRow entry gets its own requester, created once per composition. Focus can then be
    // sent back to a specific row after it has been moved or its actions have closed.
    val rowFocus = remember { HomeRow.entries.associateWith { FocusRequester() } }
    // A null value means no row is in move mode, and the page list is marked selected only in that
    // state.
    val movingRow = remember { mutableStateOf<HomeRow?>(null) }
    val actionsRow = remember { mutableStateOf<HomeRow?>(null) }
    // Focus is requested after a short delay. runCatching absorbs the exception requestFocus
    // throws if the requester has not yet been attached to a node.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstFocus.requestFocus() }
    }
    val helpOk = stringResource(R.string.common_ok)
    val backLabel = stringResource(R.string.common_back)
    val layoutGroup = stringResource(R.string.settings_group_layout)
    // The subtitle count is a fixed 1, plus 1 when trending is enabled, plus one per entry in
    // settingsRows. For example, trending on with 5 section rows gives 7.
    StageFullPage(
        breadcrumb = listOf(layoutGroup),
        title = stringResource(R.string.settings_home_screen),
        subtitle = pluralStringResource(
            R.plurals.settings_home_row_count,
            1 + (if (trendingEnabled) 1 else 0) + config.settingsRows.size,
            1 + (if (trendingEnabled) 1 else 0) + config.settingsRows.size,
        ),
        onBack = onBack,
        modifier = modifier,
        listSelected = movingRow.value == null,
        rowsFocus = firstFocus,
    ) {
        StageSettingsHeading(stringResource(R.string.home_row_now_trending), null, true)
        val trendingTitle = stringResource(R.string.home_row_now_trending)
        val trendingValue = SettingValue.Switch(trendingEnabled)
        // The current enabled value is passed as the hidden flag, so clicking hides trending when
        // it is on and shows it when it is off.
        StageSettingRow(
            icon = OwnTVIcon.STAR,
            title = trendingTitle,
            line = trendingStatus,
            value = trendingValue,
            onClick = { vm.setRowHidden(HomeRow.TRENDING, trendingEnabled) },
            help = settingHelp(
                null,
                trendingTitle,
                HomeRow.TRENDING.settingsDescription(),
                trendingValue,
                showOk = false,
            ),
        )
        // The layout choice exists only while trending is shown, so turning trending off removes
        // this row from focus order as well.
        if (trendingEnabled) {
            val styleTitle = stringResource(R.string.home_trending_style)
            // Index 0 is HERO and index 1 covers every other style, matching the order of the two
            // option labels.
            val styleValue = SettingValue.Segmented(
                options = listOf(
                    stringResource(R.string.home_trending_style_full_bleed),
                    stringResource(R.string.home_trending_style_posters),
                ),
                selected = if (config.trendingStyle == HomeTrendingStyle.HERO) 0 else 1,
            )
            // Clicking toggles between the two styles. onAdjust sets the style by step sign
            // instead: a negative step picks HERO and any other step picks POSTERS, so repeated
            // presses in one direction stay put rather than wrapping.
            val flipStyle = {
                vm.setTrendingStyle(
                    if (config.trendingStyle == HomeTrendingStyle.HERO) HomeTrendingStyle.POSTERS else HomeTrendingStyle.HERO,
                )
            }
            StageSettingRow(
                icon = OwnTVIcon.MOVIES,
                title = styleTitle,
                line = stringResource(R.string.settings_line_trending_layout),
                value = styleValue,
                onClick = flipStyle,
                help = settingHelp(
                    null,
                    styleTitle,
                    stringResource(R.string.home_row_trending_description),
                    styleValue,
                    styleValue.options,
                    showOk = false,
                ),
                onAdjust = { step ->
                    vm.setTrendingStyle(if (step < 0) HomeTrendingStyle.HERO else HomeTrendingStyle.POSTERS)
                },
            )
        }
        StageSettingsHeading(stringResource(R.string.settings_sections), config.settingsRows.size)
        val hiddenPrefix = stringResource(R.string.settings_hidden_sections)
        // Each row is composed under key(row), so its remembered state follows the row when
        // vm.move changes the order.
        config.settingsRows.forEach { row ->
            key(row) {
                val hidden = row in config.hidden
                // Only the two channel rows have a live mode. For the others it is null, which
                // drops the third action and the mode label.
                val liveMode = when (row) {
                    HomeRow.RECENT_CHANNELS -> config.recentLiveMode
                    HomeRow.FAVORITE_CHANNELS -> config.favoriteLiveMode
                    else -> null
                }
                val focus = rowFocus.getValue(row)
                // Move mode starts either from the Move action or from a long press. It closes the
                // action column and pulls focus back onto the row, so the arrow key handler below
                // receives the keys. The trailing Unit gives the lambda a () -> Unit type instead
                // of returning the Result from runCatching.
                val moveStarted = {
                    movingRow.value = row
                    actionsRow.value = null
                    runCatching { focus.requestFocus() }
                    Unit
                }
                // listOfNotNull leaves two actions (show or hide, and move) for most rows, and
                // three for channel rows with a live mode.
                val actions = listOfNotNull(
                    StageAction(
                        icon = if (hidden) OwnTVIcon.PLAY_CIRCLE else OwnTVIcon.EYE_OFF,
                        label = stringResource(if (hidden) R.string.settings_home_show_row else R.string.settings_home_hide_row),
                        onClick = { vm.setRowHidden(row, !hidden) },
                    ),
                    StageAction(
                        icon = OwnTVIcon.MOVE,
                        label = stringResource(R.string.settings_home_move_row),
                        onClick = moveStarted,
                    ),
                    when (liveMode) {
                        null -> null
                        else -> StageAction(
                            icon = OwnTVIcon.GRID,
                            label = liveMode.displayLabel(),
                            onClick = { vm.setLiveRowMode(row, liveMode.toggled()) },
                        )
                    },
                )
                // moving is read during composition, so the click handler, focus properties and
                // key handler below all see the value from the last recomposition.
                val moving = movingRow.value == row
                val rowTitle = row.displayTitle()
                val hiddenLabel = stringResource(R.string.settings_hidden)
                StageSettingRow(
                    icon = row.icon,
                    title = rowTitle,
                    line = when (hidden) {
                        // For a hidden row the line shows the hidden label and, for channel rows,
                        // the live mode label, joined with dotSeparator(). A shown row shows its
                        // description instead.
                        true -> listOfNotNull(hiddenLabel, liveMode?.let { it.displayLabel() })
                            .joinToString(dotSeparator())
                        else -> row.settingsDescription()
                    },
                    value = SettingValue.Custom {
                        Text(
                            text = if (hidden) hiddenLabel else stringResource(R.string.settings_home_shown),
                            color = if (hidden) StageColors.Dim else stageAccent.accent,
                            style = stageText(18, 700),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        if (moving) {
                            // Pressing OK on the row being moved ends move mode, and the new
                            // position stays as already applied through vm.move.
                            movingRow.value = null
                        } else {
                            // Otherwise OK opens this row's action column and moves focus into it,
                            // which is the same place the right-arrow route below leads.
                            actionsRow.value = row
                            runCatching { settingsActionsFocus.requestFocus() }
                        }
                    },
                    modifier = Modifier
                        .focusRequester(focus)
                        .focusProperties { if (!moving) right = settingsActionsFocus }
                        .onFocusChanged { state -> if (state.isFocused) actionsRow.value = null }
                        .onPreviewKeyEvent { event ->
                            if (!moving) return@onPreviewKeyEvent false
                            // Up/down reorder the row while moving; left/right are swallowed.
                            val up = when (event.key) {
                                // While moving, up and down reorder the row. Any other key except
                                // left and right is left unconsumed, so OK and back still reach
                                // the click handler and BackHandler.
                                Key.DirectionUp -> true
                                Key.DirectionDown -> false
                                // Left and right are consumed so that focus cannot leave the row
                                // mid-move; the right-to-actions route is already disabled while
                                // moving.
                                Key.DirectionLeft, Key.DirectionRight -> return@onPreviewKeyEvent true
                                else -> return@onPreviewKeyEvent false
                            }
                            // Only KeyDown moves the row, so one press moves it one place. The
                            // matching KeyUp is still consumed by the true below.
                            if (event.type == KeyEventType.KeyDown) vm.move(row, up)
                            true
                        },
                    help = SettingHelp(
                        rowTitle,
                        "${row.settingsDescription()}\n$hiddenPrefix",
                        hints = if (moving) {
                            // The move-mode hints show the arrows for moving and OK for finishing,
                            // matching the key handler and onClick above.
                            listOf(
                                "\u25b2 \u25bc" to stringResource(R.string.content_move),
                                helpOk to stringResource(R.string.settings_done),
                            )
                        } else {
                            // The normal hints list right for actions, holding OK to start a move,
                            // and back to return to the layout group.
                            listOf(
                                "\u25b6" to stringResource(R.string.settings_key_actions),
                                stringResource(R.string.content_key_hold_ok) to stringResource(R.string.content_move),
                                backLabel to layoutGroup,
                            )
                        },
                        preview = {
                            if (!moving) {
                                // The action column is not shown while moving. Together with the
                                // focusProperties rule, this keeps focus on the row until the move
                                // ends.
                                StageActionColumn(actions, focus, settingsActionsFocus)
                            }
                        },
                    ),
                    onLongClick = moveStarted,
                    moving = moving,
                    actionsOpen = actionsRow.value == row,
                )
            }
        }
        // The count 4 matches the four switch rows that follow: three keep-watching kinds plus the
        // hero preview.
        StageSettingsHeading(stringResource(R.string.settings_keep_watching), 4)
        HomeSwitchRow(
            icon = OwnTVIcon.LIVE_TV,
            titleRes = R.string.settings_live_keep_watching,
            descriptionRes = R.string.settings_live_keep_watching_description,
            on = config.heroIncludeLive,
            onClick = { vm.setHeroInclude(HeroKind.LIVE, !config.heroIncludeLive) },
        )
        HomeSwitchRow(
            icon = OwnTVIcon.MOVIES,
            titleRes = R.string.settings_movies_keep_watching,
            descriptionRes = R.string.settings_movies_keep_watching_description,
            on = config.heroIncludeMovies,
            onClick = { vm.setHeroInclude(HeroKind.MOVIES, !config.heroIncludeMovies) },
        )
        HomeSwitchRow(
            icon = OwnTVIcon.SERIES,
            titleRes = R.string.settings_series_keep_watching,
            descriptionRes = R.string.settings_series_keep_watching_description,
            on = config.heroIncludeSeries,
            onClick = { vm.setHeroInclude(HeroKind.SERIES, !config.heroIncludeSeries) },
        )
        HomeSwitchRow(
            icon = OwnTVIcon.PLAY,
            titleRes = R.string.settings_hero_preview,
            descriptionRes = R.string.settings_hero_preview_description,
            on = heroPreviewEnabled,
            onClick = { vm.setHeroPreviewEnabled(!heroPreviewEnabled) },
        )
        // The count is 2 when Android TV home is enabled, because the refresh row below is added,
        // and 1 otherwise.
        StageSettingsHeading(
            stringResource(R.string.settings_android_tv_home),
            if (androidTvHomeEnabled) 2 else 1,
        )
        HomeSwitchRow(
            icon = OwnTVIcon.HISTORY,
            titleRes = R.string.settings_android_tv_home,
            descriptionRes = R.string.settings_android_tv_home_description,
            on = androidTvHomeEnabled,
            onClick = { settingsVm.setAndroidTvHomeEnabled(!androidTvHomeEnabled) },
        )
        if (androidTvHomeEnabled) {
            val refreshTitle = stringResource(R.string.settings_refresh_now)
            // IDLE, and any state other than REFRESHING and DONE, gives a null value, so the row
            // shows no value text.
            val refreshValue = when (tvHomeRefresh) {
                SettingsViewModel.TvHomeRefresh.REFRESHING ->
                    SettingValue.Action(stringResource(R.string.settings_rebuilding))
                SettingsViewModel.TvHomeRefresh.DONE ->
                    SettingValue.Action(stringResource(R.string.settings_done_check))
                else -> null
            }
            val refreshDescription = stringResource(R.string.settings_refresh_description)
            StageSettingRow(
                icon = OwnTVIcon.REFRESH,
                title = refreshTitle,
                line = refreshDescription,
                value = refreshValue,
                onClick = {
                    if (tvHomeRefresh == SettingsViewModel.TvHomeRefresh.IDLE) {
                        // A refresh starts only from IDLE, so presses while it is rebuilding or
                        // showing done are ignored.
                        settingsVm.refreshAndroidTvHome()
                    }
                },
                help = SettingHelp(
                    refreshTitle,
                    refreshDescription,
                    hints = settingHints(null, false),
                ),
            )
        }
    }
    // This handler is enabled only in move mode, where back ends the move instead of leaving the
    // page. Rows already moved keep their new positions.
    BackHandler(enabled = movingRow.value != null, onBack = { movingRow.value = null })
}

/**
 * A hidden row reports off whatever its availability. The order of the branches matters:
 * zero-match BelowThreshold must come before the general count text, and Showing with a failed
 * refresh before plain Showing. For example, Showing with a count of 12 and no failure gives the
 * showing plural for 12, and any unlisted state falls back to the waiting text.
 */
@Composable
private fun trendingStatusText(hidden: Boolean, availability: TrendingAvailability): String {
    if (hidden) return stringResource(R.string.settings_trending_status_off)
    return when {
        availability == TrendingAvailability.Building ->
            stringResource(R.string.settings_trending_status_building)
        availability == TrendingAvailability.MetadataDisabled ->
            stringResource(R.string.settings_trending_status_metadata_disabled)
        availability == TrendingAvailability.NoVodScope ->
            stringResource(R.string.settings_trending_status_no_vod)
        availability == TrendingAvailability.Failed ->
            stringResource(R.string.settings_trending_status_failed)
        availability == TrendingAvailability.WaitingForSync ->
            stringResource(R.string.settings_trending_status_waiting)
        availability is TrendingAvailability.BelowThreshold && availability.matched == 0 ->
            stringResource(R.string.settings_trending_status_no_matches)
        availability is TrendingAvailability.BelowThreshold ->
            pluralStringResource(
                R.plurals.settings_trending_status_below_threshold,
                availability.matched,
                availability.matched,
            )
        availability is TrendingAvailability.Showing && availability.refreshFailed ->
            pluralStringResource(
                R.plurals.settings_trending_status_showing_refresh_failed,
                availability.count,
                availability.count,
            )
        availability is TrendingAvailability.Showing ->
            pluralStringResource(
                R.plurals.settings_trending_status_showing,
                availability.count,
                availability.count,
            )
        else -> stringResource(R.string.settings_trending_status_waiting)
    }
}

/**
 * The when covers HomeRow entries without an else. Adding an entry therefore fails to compile
 * until it is given an icon here.
 */
private val HomeRow.icon: OwnTVIcon
    get() = when (this) {
        HomeRow.RECENT_CHANNELS -> OwnTVIcon.LIVE_TV
        HomeRow.FAVORITE_CHANNELS -> OwnTVIcon.FAVORITE
        HomeRow.TRENDING -> OwnTVIcon.STAR
        HomeRow.HERO -> OwnTVIcon.PLAY_CIRCLE
        HomeRow.LIVE_SPORTS -> OwnTVIcon.SPORTS
        HomeRow.FAVORITE_MOVIES -> OwnTVIcon.MOVIES
        HomeRow.FAVORITE_SERIES -> OwnTVIcon.SERIES
        HomeRow.CONTINUE_MOVIES -> OwnTVIcon.MOVIES
        HomeRow.CONTINUE_SERIES -> OwnTVIcon.SERIES
    }

/**
 * Builds a switch row whose help panel repeats the title and description and hides the OK hint.
 * The on state is only displayed here, so onClick has to perform the toggle itself.
 */
@Composable
private fun HomeSwitchRow(
    icon: OwnTVIcon,
    titleRes: Int,
    descriptionRes: Int,
    on: Boolean,
    onClick: () -> Unit,
) {
    val title = stringResource(titleRes)
    val description = stringResource(descriptionRes)
    val value = SettingValue.Switch(on)
    StageSettingRow(
        icon = icon,
        title = title,
        line = description,
        value = value,
        onClick = onClick,
        help = settingHelp(
            null,
            title,
            description,
            value,
            showOk = false,
        ),
    )
}
