/*
 * Handles a due reminder by reminder mode: it switches to it, shows a toast then dismisses it, or
 * waits.
 */
package tv.own.owntv.features.shell

import androidx.compose.runtime.State
import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.reminder.ReminderManager
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.ui.components.InAppToastState

internal suspend fun reminderDue(
    dueReminder: ReminderEntity?,
    watchReminder: (ReminderEntity) -> Unit,
    reminderText: String?,
    localSubToast: InAppToastState,
    reminderManager: ReminderManager,
    reminderMode: State<SettingsRepository.ReminderMode>,
) {
    // Null means nothing is due, so it returns without reading the mode.
    val r = dueReminder ?: return
    when (reminderMode.value) {
        SettingsRepository.ReminderMode.SWITCH -> watchReminder(r)
        SettingsRepository.ReminderMode.NOTIFY -> {
            // A null text skips the toast, but the reminder is still dismissed.
            reminderText?.let { localSubToast.show(it) }
            reminderManager.dismiss(r.id)
        }
        // Does nothing, so the reminder is left undismissed.
        SettingsRepository.ReminderMode.ASK -> Unit
    }
}
