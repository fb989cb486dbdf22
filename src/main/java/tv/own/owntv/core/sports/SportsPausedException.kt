package tv.own.owntv.core.sports

import java.io.IOException

/** Signals that the sports data source is paused. */
class SportsPausedException : IOException("paused")
