package tv.own.owntv.core.reminder

import org.koin.dsl.module

/** Programme reminders over the database's ReminderDao. */
val reminderModule = module {
    single { ReminderManager(get()) }
}
