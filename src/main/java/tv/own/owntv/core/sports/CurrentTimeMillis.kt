package tv.own.owntv.core.sports

/** The wall clock. */
internal val CurrentTimeMillis: () -> Long = System::currentTimeMillis
