/*
 * Renders the bulk rename popups by following the session's screen flow. BulkRenameFlow collects
 * that screen and composes exactly one dialog for it, or nothing for NONE. Each dialog reports
 * user actions through session methods, which move the screen and so swap the dialog. The rule
 * builder edits local copies of the rules and options, seeded once from the session, and passes
 * them back only through submitBulkRules when the user applies them. The choice, builder and
 * review popups request initial focus after a short delay, and closing the whole flow returns
 * focus to the caller's requester.
 */
package tv.own.owntv.features.customize

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.customize.BulkRenameSession
import tv.own.owntv.core.customize.RenameRules
import tv.own.owntv.core.customize.RenameRules.Action
import tv.own.owntv.core.customize.RenameRules.AutoLabel
import tv.own.owntv.core.customize.RenameRules.Placement
import tv.own.owntv.features.settings.PickerDialog
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.stage.StageConfirm
import tv.own.owntv.ui.stage.StagePopupDivider
import tv.own.owntv.ui.stage.StageNotice
import tv.own.owntv.ui.stage.StagePopupCheck
import tv.own.owntv.ui.stage.StagePopup
import tv.own.owntv.ui.stage.StagePopupButton
import tv.own.owntv.ui.stage.StagePopupOption
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/**
 * Bulk Rename's popups: a choice menu, a multi-rule builder, an apply preview,
 * a restore confirm and a refusal notice. State belongs to [BulkRenameSession];
 * these dialogs only render it. All sizes are in design pixels.
 */
@Composable
fun BulkRenameFlow(session: BulkRenameSession, returnFocus: FocusRequester? = null) {
    val screen by session.screen.collectAsStateWithLifecycle()

    // Once the flow closes (screen back to NONE after having been open), focus
    // returns to the caller-supplied requester.
    var wasOpen by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the effect below, which is keyed only on screen, read the latest
    // returnFocus without restarting whenever the caller passes a new requester.
    val currentReturnFocus by rememberUpdatedState(returnFocus)
    // This effect reruns on every screen change. wasOpen stops the first NONE at composition from
    // stealing focus. For example, NONE at start requests nothing, CHOICE sets wasOpen, and a
    // later return to NONE requests focus once and clears the flag.
    LaunchedEffect(screen) {
        if (screen != BulkRenameSession.Screen.NONE) {
            wasOpen = true
        } else if (wasOpen) {
            wasOpen = false
            currentReturnFocus?.let {
                // The delay gives the popup time to leave composition before focus moves.
                // runCatching absorbs the exception requestFocus throws when the requester is not
                // attached to any node.
                delay(60L)
                runCatching { it.requestFocus() }
            }
        }
    }

    // The when covers every Screen value, so adding a screen to the session forces a branch here;
    // NONE draws nothing.
    when (screen) {
        BulkRenameSession.Screen.CHOICE -> BulkRenameChoicePopup(session)
        BulkRenameSession.Screen.BUILDER -> BulkRuleBuilderDialog(session)
        BulkRenameSession.Screen.REVIEW -> BulkReviewDialog(session)
        BulkRenameSession.Screen.RESTORE_CONFIRM -> BulkRestoreConfirmDialog(session)
        BulkRenameSession.Screen.REFUSED -> BulkRefusedDialog(session)
        BulkRenameSession.Screen.NONE -> Unit
    }
}

/**
 * Shows how many entries are selected and offers three paths: build rules, run auto cleanup, or
 * ask to restore original names. Back, dismiss and Cancel all close the session.
 */
@Composable
private fun BulkRenameChoicePopup(session: BulkRenameSession) {
    val entries by session.entries.collectAsStateWithLifecycle()
    val firstFocus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once each time this popup enters composition and moves focus to
    // the first option, so the D-pad starts at the top.
    LaunchedEffect(Unit) {
        delay(60L)
        runCatching { firstFocus.requestFocus() }
    }
    BackHandler { session.close() }
    StagePopup(
        onDismiss = { session.close() },
        title = stringResource(R.string.settings_bulk_rename_title),
        body = pluralStringResource(
            R.plurals.settings_bulk_rename_selected,
            entries.size,
            entries.size,
        ),
        width = 760.mpx,
        buttons = {
            StagePopupButton(
                label = stringResource(R.string.common_cancel),
                onClick = { session.close() },
                primary = false,
            )
        },
    ) {
        StagePopupOption(
            title = stringResource(R.string.settings_bulk_rename_add_rule),
            onClick = { session.openBuilder() },
            modifier = Modifier.focusRequester(firstFocus),
            trailing = { _ -> Text("›") },
        )
        StagePopupOption(
            title = stringResource(R.string.settings_bulk_rename_auto_cleanup),
            onClick = { session.autoCleanup() },
            trailing = { _ -> Text("›") },
        )
        StagePopupOption(
            title = stringResource(R.string.settings_bulk_rename_restore_original),
            onClick = { session.requestRestore() },
            trailing = { _ -> Text("›") },
        )
    }
}

/**
 * Edits a list of rename rules plus two options entirely in local state. Nothing reaches the
 * session until Apply passes validation in submitBulkRules.
 */
@Composable
private fun BulkRuleBuilderDialog(session: BulkRenameSession) {
    val initialRules by session.rules.collectAsStateWithLifecycle()
    val initialOptions by session.options.collectAsStateWithLifecycle()
    // remember without a key seeds these values from the first collected session state only. Later
    // emissions from session.rules or session.options do not overwrite edits made while the dialog
    // is open.
    var rules by remember { mutableStateOf(initialRules) }
    var trimLeftovers by remember { mutableStateOf(initialOptions.trimLeftovers) }
    var ignoreCase by remember { mutableStateOf(initialOptions.ignoreCase) }
    // Holds the string resource id returned by the last Apply; null hides the error line. It keeps
    // its value until Apply is pressed again.
    var errorRes by remember { mutableStateOf<Int?>(null) }
    // Pairs a row index with the field whose picker or text input is open; null means no editor is
    // showing.
    var editing by remember { mutableStateOf<Pair<Int, RuleField>?>(null) }
    // Int.MIN_VALUE means no row focus is pending.
    var focusRow by remember { mutableIntStateOf(Int.MIN_VALUE) }
    // Row whose picker is open, so focus can go back to it once the picker closes.
    var lastEditingRow by remember { mutableIntStateOf(-1) }

    val addRuleFocus = remember { FocusRequester() }
    // Keyed on rules.size, so adding or deleting a row rebuilds one requester per row. Editing a
    // row in place keeps the existing requesters.
    val rowFocus = remember(rules.size) { List(rules.size) { FocusRequester() } }
    // Initial focus goes to the first rule row, or to the add-rule button when the seeded list is
    // empty.
    LaunchedEffect(Unit) {
        delay(60L)
        runCatching { (rowFocus.firstOrNull() ?: addRuleFocus).requestFocus() }
    }
    // Keyed on size as well as focusRow, so after an add or delete the request runs against the
    // rebuilt requester list. Any index with no row, such as -1, falls back to the add-rule
    // button. Resetting to MIN_VALUE lets the same index trigger a request again later.
    LaunchedEffect(rules.size, focusRow) {
        if (focusRow == Int.MIN_VALUE) return@LaunchedEffect
        delay(60L)
        val target = rowFocus.getOrNull(focusRow) ?: addRuleFocus
        runCatching { target.requestFocus() }
        focusRow = Int.MIN_VALUE
    }
    // Opening an editor records its row. Closing it, by either selecting or dismissing, sends
    // focus back to that row's group after the editor leaves composition.
    LaunchedEffect(editing) {
        val active = editing
        if (active == null && lastEditingRow >= 0) {
            val row = lastEditingRow
            lastEditingRow = -1
            delay(60L)
            runCatching { rowFocus.getOrNull(row)?.requestFocus() }
        } else if (active != null) {
            lastEditingRow = active.first
        }
    }

    // Back returns to the choice screen. Local edits are not submitted, so they are lost with this
    // composable.
    BackHandler { session.backToChoice() }
    StagePopup(
        onDismiss = { session.backToChoice() },
        title = stringResource(R.string.settings_bulk_rename_rules_title),
        body = stringResource(R.string.settings_bulk_rename_rules_description),
        width = 1240.mpx,
        buttons = {
            StagePopupButton(
                label = stringResource(R.string.common_cancel),
                onClick = { session.backToChoice() },
                primary = false,
            )
            StagePopupButton(
                label = stringResource(R.string.settings_bulk_rename_apply),
                onClick = {
                    errorRes = submitBulkRules(
                        session = session,
                        rules = rules,
                        trimLeftovers = trimLeftovers,
                        ignoreCase = ignoreCase,
                    )
                },
            )
        },
    ) {
        // The rule list is capped at 450 design pixels and scrolls on its own, so the option
        // toggles below stay visible.
        Column(
            modifier = Modifier
                .heightIn(max = 450.mpx)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.mpx),
        ) {
            // Each row is a focus group carrying that row's requester, so requesting it moves
            // focus into the row's buttons.
            rules.forEachIndexed { index, rule ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusGroup()
                        .let { modifier ->
                            rowFocus.getOrNull(index)?.let { modifier.focusRequester(it) } ?: modifier
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.mpx),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label names the rule's current action; the trailing ▾ marks the button
                    // as opening a picker.
                    val actionText = stringResource(
                        if (rule.action == Action.ADD) R.string.settings_bulk_rename_action_add
                        else R.string.settings_bulk_rename_action_remove,
                    ) + " ▾"
                    StagePopupButton(
                        label = actionText,
                        onClick = { editing = index to RuleField.TYPE },
                        modifier = Modifier.width(180.mpx),
                        primary = false,
                    )
                    val whereText = stringResource(
                        if (rule.placement == Placement.PREFIX) R.string.settings_bulk_rename_before
                        else R.string.settings_bulk_rename_after,
                    ) + " ▾"
                    StagePopupButton(
                        label = whereText,
                        onClick = { editing = index to RuleField.PLACEMENT },
                        modifier = Modifier.width(180.mpx),
                        primary = false,
                    )
                    // An auto label shows its descriptive text in place of the value. A plain rule
                    // shows its value, or an example placeholder when the value is blank.
                    val value = when (rule.autoLabel) {
                        AutoLabel.COUNTRY_PROVIDER ->
                            stringResource(R.string.settings_bulk_rename_auto_country_provider)
                        AutoLabel.QUALITY_CODEC ->
                            stringResource(R.string.settings_bulk_rename_auto_quality_codec)
                        AutoLabel.EMOJI_SYMBOLS ->
                            stringResource(R.string.settings_bulk_rename_auto_emoji_symbols)
                        null -> rule.value.ifBlank {
                            stringResource(R.string.settings_bulk_rename_value_example)
                        }
                    }
                    StagePopupButton(
                        label = value,
                        onClick = { editing = index to RuleField.VALUE },
                        modifier = Modifier.weight(1f),
                        primary = false,
                    )
                    // After the removal, focus goes to the same index, clamped to the new last
                    // row, or to the add button when no rows remain. For example, deleting index 2
                    // of three rows gives lastIndex 1, so focusRow becomes 1. Deleting the only
                    // row gives -1.
                    StagePopupButton(
                        label = "✕",
                        onClick = {
                            val updated = rules.toMutableList()
                            updated.removeAt(index)
                            rules = updated
                            focusRow = if (updated.isEmpty()) -1 else minOf(index, updated.lastIndex)
                        },
                        primary = false,
                    )
                }
            }

            // focusRow is set to the old size, which is the index the appended rule will take. The
            // focus effect fires once the size change rebuilds rowFocus. New rules start as ADD,
            // prefix, with an empty value.
            StagePopupButton(
                label = stringResource(R.string.settings_bulk_rename_add_another_rule),
                onClick = {
                    focusRow = rules.size
                    rules = rules + RenameRules.Rule(
                        action = Action.ADD,
                        placement = Placement.PREFIX,
                        value = "",
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(addRuleFocus),
                primary = false,
            )
        }
        StagePopupDivider()
        // Both toggles only flip local state; their values travel to the session as Options on
        // Apply.
        StagePopupOption(
            title = stringResource(R.string.settings_bulk_rename_trim_spaces),
            onClick = { trimLeftovers = !trimLeftovers },
            trailing = { focused ->
                StagePopupCheck(on = trimLeftovers, focused = focused)
            },
        )
        StagePopupOption(
            title = stringResource(R.string.settings_bulk_rename_ignore_case),
            onClick = { ignoreCase = !ignoreCase },
            trailing = { focused ->
                StagePopupCheck(on = ignoreCase, focused = focused)
            },
        )
        // Shows the validation error from the last Apply, if there was one, under the toggles.
        errorRes?.let { resId ->
            Text(
                text = stringResource(resId),
                color = StageColors.Danger,
                style = stageText(17, 600),
                modifier = Modifier.padding(top = 10.mpx),
            )
        }

        // The open editor depends on the field in editing. Inside these branches editing is
        // non-null because its second value is non-null, which is what the !! uses rely on.
        when (editing?.second) {
            // Picker keys are enum names. valueOf is wrapped in runCatching, so an unknown key
            // leaves the rule unchanged but still closes the picker.
            RuleField.TYPE -> PickerDialog(
                title = stringResource(R.string.settings_bulk_rename_rule_type),
                options = listOf(
                    Action.ADD.name to stringResource(R.string.settings_bulk_rename_action_add),
                    Action.REMOVE.name to stringResource(R.string.settings_bulk_rename_action_remove),
                ),
                selected = rules[editing!!.first].action.name,
                onSelect = { value ->
                    runCatching { Action.valueOf(value) }.getOrNull()?.let { action ->
                        rules = rules.toMutableList().also {
                            // Any manual change of action also clears autoLabel and pattern,
                            // turning the rule into a plain rule built from its value. The
                            // placement and value editors below do the same.
                            it[editing!!.first] = it[editing!!.first].copy(
                                action = action,
                                autoLabel = null,
                                pattern = null,
                            )
                        }
                    }
                    editing = null
                },
                onDismiss = { editing = null },
            )
            // Same flow as the action picker, but it chooses whether the rule works at the start
            // (PREFIX) or the end (SUFFIX) of the name.
            RuleField.PLACEMENT -> PickerDialog(
                title = stringResource(R.string.settings_bulk_rename_where),
                options = listOf(
                    Placement.PREFIX.name to stringResource(R.string.settings_bulk_rename_before),
                    Placement.SUFFIX.name to stringResource(R.string.settings_bulk_rename_after),
                ),
                selected = rules[editing!!.first].placement.name,
                onSelect = { value ->
                    runCatching { Placement.valueOf(value) }.getOrNull()?.let { placement ->
                        rules = rules.toMutableList().also {
                            it[editing!!.first] = it[editing!!.first].copy(
                                placement = placement,
                                autoLabel = null,
                                pattern = null,
                            )
                        }
                    }
                    editing = null
                },
                onDismiss = { editing = null },
            )
            // The typed text becomes the rule's value as given. Blank text is accepted here, and
            // submitBulkRules decides later whether the rule is usable.
            RuleField.VALUE -> TextInputDialog(
                title = stringResource(R.string.settings_bulk_rename_rule_value),
                initial = rules[editing!!.first].value,
                hint = stringResource(R.string.settings_bulk_rename_value_hint),
                onConfirm = { value ->
                    rules = rules.toMutableList().also {
                        it[editing!!.first] = it[editing!!.first].copy(
                            value = value,
                            autoLabel = null,
                            pattern = null,
                        )
                    }
                    editing = null
                },
                onDismiss = { editing = null },
            )
            null -> Unit
        }
    }
}

/**
 * Returns a string resource id describing why the rules were rejected, or calls
 * session.submitRules and returns null on success. Rules carrying a pattern pass unchecked. An ADD
 * rule must yield exactly one token, or the whole submission stops. Other rules with no tokens are
 * silently dropped.
 */
private fun submitBulkRules(
    session: BulkRenameSession,
    rules: List<RenameRules.Rule>,
    trimLeftovers: Boolean,
    ignoreCase: Boolean,
): Int? {
    val submitted = rules.filter { rule ->
        when {
            rule.pattern != null -> true
            rule.action == Action.ADD -> {
                // filter is inline, so this return leaves submitBulkRules itself with the error,
                // and nothing is submitted even if other rules are valid.
                if (RenameRules.tokensOf(rule).size != 1) {
                    return R.string.settings_bulk_rename_add_single_value_error
                }
                true
            }
            else -> RenameRules.tokensOf(rule).isNotEmpty()
        }
    }
    // Fires when every rule was dropped, or the list was empty from the start. For example, a
    // single REMOVE rule with no tokens ends up here.
    if (submitted.isEmpty()) return R.string.settings_bulk_rename_rule_required
    // Options takes trimLeftovers and ignoreCase by position, so their order here must match its
    // constructor.
    session.submitRules(submitted, RenameRules.Options(trimLeftovers, ignoreCase))
    return null
}

/**
 * Lists the old and new name for every previewed row, alongside counts and the apply, decline,
 * edit and done actions. Back and dismiss both call done.
 */
@Composable
private fun BulkReviewDialog(session: BulkRenameSession) {
    val rows by session.preview.collectAsStateWithLifecycle()
    BackHandler { session.done() }
    val changedCount = rows.count { !it.unchanged }
    val unchangedCount = rows.count { it.unchanged }
    val duplicateCount = rows.count { it.duplicate }
    // previewIndex is the first row that would change, or -1 when none would. Default focus goes
    // to that row, or to Apply all when the value is -1.
    val previewIndex = rows.indexOfFirst { !it.unchanged }
    val defaultFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(60L)
        runCatching { defaultFocus.requestFocus() }
    }
    StagePopup(
        onDismiss = { session.done() },
        title = stringResource(R.string.settings_bulk_rename_review),
        body = stringResource(R.string.settings_bulk_rename_review_description),
        width = 1240.mpx,
        scroll = false,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The list has a fixed 480 design-pixel height and does its own scrolling, while
                // the popup is given scroll = false.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .height(480.mpx),
                    verticalArrangement = Arrangement.spacedBy(6.mpx),
                ) {
                    // Rows are keyed by row.key, so the remembered text follows its row across
                    // list changes instead of following its position.
                    itemsIndexed(rows, key = { _, row -> row.key }) { index, row ->
                        var changed by remember(row.key) { mutableStateOf(row.newName) }
                        val itemModifier = Modifier
                            .fillMaxWidth()
                            .height(44.mpx)
                            .then(
                                when (index) {
                                    previewIndex -> Modifier.focusRequester(defaultFocus)
                                    // On the first row, left and right presses are cancelled so
                                    // focus cannot jump out of the list sideways.
                                    0 -> Modifier.focusProperties {
                                        left = FocusRequester.Cancel
                                        right = FocusRequester.Cancel
                                    }
                                    else -> Modifier
                                },
                            )
                            .focusable()
                        Row(
                            modifier = itemModifier,
                            horizontalArrangement = Arrangement.spacedBy(12.mpx),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = row.oldName,
                                color = StageColors.Muted,
                                style = stageText(16, 700),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                modifier = Modifier.weight(0.42f),
                            )
                            // The new name is drawn muted when the row is unchanged, so only real
                            // changes stand out in full text color.
                            Text(
                                text = changed,
                                color = if (row.unchanged) StageColors.Muted else StageColors.Text,
                                style = stageText(16, 700),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                modifier = Modifier.weight(0.58f),
                            )
                        }
                    }
                }

                Spacer(Modifier.width(18.mpx))

                // Counts first, actions grouped below them.
                Column(
                    modifier = Modifier
                        .width(240.mpx)
                        .height(480.mpx),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Three counts come from the same rows. Changed and unchanged always add up to
                    // rows.size, while duplicates are counted separately and can overlap either
                    // group.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.mpx),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = pluralStringResource(
                                R.plurals.settings_bulk_rename_will_change,
                                changedCount,
                                changedCount,
                            ),
                            color = StageColors.Text,
                            style = stageText(19, 700),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = pluralStringResource(
                                R.plurals.settings_bulk_rename_unchanged_count,
                                unchangedCount,
                                unchangedCount,
                            ),
                            color = StageColors.Muted,
                            style = stageText(19, 700),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = pluralStringResource(
                                R.plurals.settings_bulk_rename_duplicates_count,
                                duplicateCount,
                                duplicateCount,
                            ),
                            color = StageColors.Danger,
                            style = stageText(19, 700),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.height(14.mpx))
                    // Apply all receives default focus only when no row would change, because
                    // there is then no preview row to focus.
                    StagePopupButton(
                        label = stringResource(R.string.settings_bulk_rename_apply_all),
                        onClick = { session.applyAll() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .let {
                                if (previewIndex == -1) {
                                    it.focusRequester(defaultFocus)
                                } else {
                                    it
                                }
                            },
                        icon = OwnTVIcon.PLAY,
                    )
                    Spacer(Modifier.height(8.mpx))
                    // Decline all, Edit rules and Done each hand control to a session method that
                    // decides the next screen.
                    StagePopupButton(
                        label = stringResource(R.string.settings_bulk_rename_decline_all),
                        onClick = { session.declineAll() },
                        modifier = Modifier.fillMaxWidth(),
                        primary = false,
                    )
                    Spacer(Modifier.height(8.mpx))
                    StagePopupButton(
                        label = stringResource(R.string.settings_bulk_rename_edit_rules),
                        onClick = { session.editRules() },
                        modifier = Modifier.fillMaxWidth(),
                        primary = false,
                    )
                    Spacer(Modifier.height(8.mpx))
                    StagePopupButton(
                        label = stringResource(R.string.common_done),
                        onClick = { session.done() },
                        modifier = Modifier.fillMaxWidth(),
                        primary = false,
                    )
                }
            }
        },
    )
}

/**
 * Confirming calls confirmRestore; cancelling returns to the choice screen rather than closing the
 * flow.
 */
@Composable
private fun BulkRestoreConfirmDialog(session: BulkRenameSession) {
    StageConfirm(
        title = stringResource(R.string.settings_bulk_rename_restore_title),
        body = stringResource(R.string.settings_bulk_rename_restore_description),
        confirm = stringResource(R.string.settings_bulk_rename_restore),
        onConfirm = { session.confirmRestore() },
        onCancel = { session.backToChoice() },
    )
}

/**
 * A notice with a single dismiss action, which calls dismissRefused on the session.
 */
@Composable
private fun BulkRefusedDialog(session: BulkRenameSession) {
    StageNotice(
        title = stringResource(R.string.settings_bulk_rename_too_many_title),
        body = stringResource(R.string.settings_bulk_rename_too_many_description),
        onDismiss = { session.dismissRefused() },
    )
}
