/*
 * Dismisses a due reminder by its id through the reminder manager.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.core.database.entity.ReminderEntity
import tv.own.owntv.core.reminder.ReminderManager

internal suspend fun reminderDismiss(reminderManager: ReminderManager, dueReminder: ReminderEntity) {
    reminderManager.dismiss(dueReminder.id)
}
