/*
 * Runs the first-run and add-playlist wizard as a saved step machine. SetupWizard keeps the
 * current Step and a panel flag, renders each step through WizardFrame or a dedicated screen, and
 * passes the user's choices to SetupViewModel, whose importer state drives the IMPORTING step. The
 * profile step creates and activates a profile before the wizard moves on. The source steps hand
 * form values or a phone payload to the view model and then switch to IMPORTING. WizardFrame lays
 * out one page (step labels with the current one highlighted, title, subtitle, step content,
 * choice cards and bottom actions) and decides which element takes the first focus.
 */
package tv.own.owntv.features.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.features.panel.PanelConnection
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.theme.mpx

/** Interface zoom choices the display-size step offers. */
private val DISPLAY_SIZES = listOf(85, 100, 115)

/**
 * The first-run wizard, shown on a fresh install (no profile yet): language, display size,
 * disclaimer, the first profile, the first playlist and its import. A profile without a playlist
 * that is not the [firstRun] one starts at the playlist step. [onFinished] is called once the user
 * lands in the app (import done, continued in the background, or skipped); a failed import stays
 * on its error until one succeeds.
 */
@Composable
fun SetupWizard(onFinished: () -> Unit, modifier: Modifier = Modifier, firstRun: Boolean = true) {
    val vm: SetupViewModel = koinViewModel()
    val display: DisplaySizeViewModel = koinViewModel()
    // The step is kept with rememberSaveable, so a configuration change resumes on the same page.
    // A first run opens on WELCOME; any other entry opens on ADD_CONTENT, which skips language,
    // display size, disclaimer and profile.
    var step by rememberSaveable { mutableStateOf(if (firstRun) Step.WELCOME else Step.ADD_CONTENT) }
    // Panel login stands in for the playlist form while it is open.
    var panel by rememberSaveable { mutableStateOf(false) }
    // Both flows are collected on every step, but only IMPORTING reads them.
    val importState by vm.state.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    val next = stringResource(R.string.setup_next)
    val back = stringResource(R.string.common_back)
    // While panel is true, Onboarding replaces the whole wizard. Its back callback clears the
    // flag, which shows the step that was saved before the panel opened.
    if (panel) {
        Onboarding(firstRun, { onFinished() }, { panel = false }, modifier)
        return
    }
    when (step) {
        Step.WELCOME -> WizardFrame(
            WizardStep.LANGUAGE, stringResource(R.string.setup_welcome_title),
            stringResource(R.string.setup_welcome_sub), listOf(WizardAction(next, { step = Step.DISPLAY_SIZE })),
            modifier, content = ComposableSingletonsSetupWizard.lambda1306654149,
        )
        // The zoom button that matches the current setting is drawn as primary and carries the
        // first-focus requester. If the stored zoom is not one of DISPLAY_SIZES, for example 90,
        // no button is primary and none carries the requester.
        Step.DISPLAY_SIZE -> {
            val zoom by display.zoomPercent.collectAsStateWithLifecycle()
            WizardFrame(
                WizardStep.DISPLAY, stringResource(R.string.setup_step_display),
                stringResource(R.string.settings_help_zoom),
                listOf(WizardAction(back, { step = Step.WELCOME }), WizardAction(next, { step = Step.DISCLAIMER })),
                modifier,
            ) {
                val first = rememberFirstFocus()
                Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                    for (size in DISPLAY_SIZES) {
                        StageButton(
                            stringResource(R.string.common_percent, size), { display.setZoomPercent(size) },
                            if (size == zoom) Modifier.focusRequester(first) else Modifier,
                            primary = size == zoom,
                        )
                    }
                }
            }
        }
        // The disclaimer reuses WizardStep.DISPLAY, so the step labels keep the display entry
        // highlighted here.
        Step.DISCLAIMER -> WizardFrame(
            WizardStep.DISPLAY, stringResource(R.string.setup_disclaimer_title),
            stringResource(R.string.setup_disclaimer),
            listOf(
                WizardAction(back, { step = Step.DISPLAY_SIZE }),
                WizardAction(stringResource(R.string.setup_disclaimer_accept), { step = Step.CREATE_PROFILE }),
            ),
            modifier,
        )
        Step.CREATE_PROFILE -> {
            var name by rememberSaveable { mutableStateOf("") }
            val defaultName = stringResource(R.string.profiles_default_name)
            // A blank name falls back to the localized default. For example, "   " becomes the
            // default name, and createProfile trims whatever it gets. The step switches to
            // ADD_CONTENT only in the callback, which runs after the profile has been created and
            // switched to.
            val create = { vm.createProfile(name.ifBlank { defaultName }, defaultName) { step = Step.ADD_CONTENT } }
            WizardFrame(
                WizardStep.PROFILE, stringResource(R.string.profiles_new), stringResource(R.string.setup_profile_sub),
                listOf(WizardAction(stringResource(R.string.profiles_create), create)),
                modifier,
            ) {
                // The field gets the same create action as the button.
                LoginField(stringResource(R.string.profiles_name), name, { name = it }, rememberFirstFocus(), false, create)
            }
        }
        Step.ADD_CONTENT -> {
            // The list is rebuilt on every composition. The panel card is added only when
            // PanelConnection.configured is true, so the card count is two or three.
            val cards = buildList {
                add(WizardCard(OwnTVIcon.PLAYLIST, stringResource(R.string.setup_add_source), stringResource(R.string.settings_help_playlists)) {
                    // Clearing editing makes the import add a new source instead of overwriting
                    // one left from an earlier edit.
                    vm.editing = null
                    step = Step.ADD_SOURCE
                })
                add(WizardCard(OwnTVIcon.PHONE, stringResource(R.string.setup_from_phone), stringResource(R.string.settings_help_add_from_phone)) {
                    step = Step.ADD_SOURCE_REMOTE
                })
                // Panel login is offered where the deployment names a panel.
                if (PanelConnection.configured) {
                    add(WizardCard(OwnTVIcon.DNS, stringResource(R.string.panel_xtream_login), stringResource(R.string.panel_choose_your_service_and_sign_in)) {
                        panel = true
                    })
                }
            }
            // The only action, Skip for now, calls onFinished directly, so the user lands in the
            // app without any playlist.
            WizardFrame(
                WizardStep.PLAYLIST, stringResource(R.string.setup_step_playlist), stringResource(R.string.setup_set_up_owntv),
                listOf(WizardAction(stringResource(R.string.setup_skip_for_now), onFinished)),
                modifier, cards,
            )
        }
        // Each start callback first hands the form's values to the view model, which starts the
        // import, and then switches to IMPORTING. Back returns to the choice cards.
        Step.ADD_SOURCE -> AddSourceScreen(
            onStartXtream = { n, server, user, pass, epg, ua, referer, refresh, live, movies, series, isDefault, hls ->
                vm.startXtream(n, server, user, pass, epg, ua, referer, refresh, live, movies, series, isDefault, hls)
                step = Step.IMPORTING
            },
            onStartM3u = { n, url, epg, ua, referer, refresh, isDefault ->
                vm.startM3u(n, url, epg, ua, referer, refresh, isDefault)
                step = Step.IMPORTING
            },
            remotePayload = vm.remotePayload,
            onRemotePayloadConsumed = vm::consumeRemotePayload,
            onBack = { step = Step.ADD_CONTENT },
            modifier = modifier,
            initialIsDefault = true,
            onStartStalker = { n, portal, mac, id1, id2, signature, ua, epg, referer, refresh, isDefault, live, vod, series ->
                vm.startStalker(n, portal, mac, id1, id2, signature, ua, epg, referer, refresh, isDefault, live, vod, series)
                step = Step.IMPORTING
            },
        )
        // A payload from the phone is stored in the view model and the step moves to the form. The
        // form reads it through remotePayload and clears it with consumeRemotePayload.
        Step.ADD_SOURCE_REMOTE -> {
            val companion by vm.companionState.collectAsStateWithLifecycle()
            RemoteSetupScreen(
                companion, vm.companionPayloads, vm::startCompanion, vm::stopCompanion,
                { payload ->
                    vm.onPayloadReceived(payload)
                    step = Step.ADD_SOURCE
                },
                { step = Step.ADD_CONTENT },
                modifier,
            )
        }
        // Done calls finish, which starts the guide import for a successful source, resets the
        // importer and then calls onFinished. Manage and Try again reset the importer and reopen
        // the form. Cancel calls cancelImport and reopens the form without a reset. Continue in
        // background leaves the import running and calls onFinished at once.
        Step.IMPORTING -> ImportProgressStep(
                state = importState,
                progress = progress,
                serverName = null,
                onFinished = { vm.finish { onFinished() } },
                onManage = {
                    vm.reset()
                    step = Step.ADD_SOURCE
                },
                onTryAgain = {
                    vm.reset()
                    step = Step.ADD_SOURCE
                },
                onCancel = {
                    vm.cancelImport()
                    step = Step.ADD_SOURCE
                },
                onContinueInBackground = { vm.continueInBackground { onFinished() } },
                modifier = modifier,
            )
        // Restoring a backup and syncing from another device are not offered by this wizard.
        else -> Unit
    }
}

/**
 * One wizard page: where the wizard stands ([current] among [WizardStep]s), a title and line, the
 * step's own content, its choice [cards], and its [actions] along the bottom (the last one focused).
 */
@Composable
internal fun WizardFrame(
    current: WizardStep,
    title: String,
    subtitle: String,
    actions: List<WizardAction>,
    modifier: Modifier = Modifier,
    cards: List<WizardCard> = emptyList(),
    content: @Composable ColumnScope.() -> Unit = ComposableSingletonsWizardFrame.lambda1172962097,
) {
    // The labels are indexed by WizardStep.ordinal, so this list needs one entry per WizardStep,
    // in declaration order. A step added without a label here throws IndexOutOfBoundsException.
    val stepLabels = listOf(
        R.string.settings_language, R.string.setup_step_display, R.string.profiles_title,
        R.string.setup_step_playlist, R.string.setup_step_ready,
    )
    // The dark backdrop fills the screen, and the panel is centered on it with its width capped at
    // 980.mpx.
    Box(modifier.fillMaxSize().background(Color(0xFF071211)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 980.mpx)
                .fillMaxWidth()
                .background(Color(0xFF10221F), RoundedCornerShape(24.dp))
                .padding(40.mpx),
            verticalArrangement = Arrangement.spacedBy(18.mpx),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.mpx)) {
                WizardStep.entries.forEach { step ->
                    Text(
                        stringResource(stepLabels[step.ordinal]), fontSize = 13.sp,
                        color = if (step == current) Color(0xFF51DAC5) else Color(0xFF6F8A84),
                    )
                }
            }
            Text(title, color = Color(0xFFEDF7F4), fontSize = 28.sp)
            Text(subtitle, color = Color(0xFFA6BCB6), fontSize = 15.sp)
            content()
            // The first card takes focus, else the last action unless the step's content has its own.
            val cardFocus = if (cards.isNotEmpty()) rememberFirstFocus() else null
            cards.forEachIndexed { i, card ->
                StageButton(
                    card.title, card.onClick,
                    Modifier.fillMaxWidth().then(if (i == 0 && cardFocus != null) Modifier.focusRequester(cardFocus) else Modifier),
                    card.icon,
                )
                Text(card.line, color = Color(0xFF6F8A84), fontSize = 13.sp)
            }
            // The frame focuses an action itself only when there are no cards and content is still
            // the parameter's default. Otherwise the cards or the step's own content hold the
            // first focus.
            val ownFocus = cards.isEmpty() && content === ComposableSingletonsWizardFrame.lambda1172962097
            val lastFocus = if (ownFocus) rememberFirstFocus() else null
            Row(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
                actions.forEachIndexed { i, action ->
                    val focus = action.focus ?: lastFocus?.takeIf { i == actions.lastIndex }
                    // The last action is always drawn as primary, whether or not it holds the
                    // focus.
                    StageButton(
                        action.label, action.onClick,
                        if (focus != null) Modifier.focusRequester(focus) else Modifier,
                        primary = i == actions.lastIndex, enabled = action.enabled,
                    )
                }
            }
        }
    }
}
