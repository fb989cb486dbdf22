package tv.own.owntv.core.setup

import android.content.res.Resources
import tv.own.owntv.core.util.FriendlySyncFailure

/** The sentence a failed sync is shown as. */
fun FriendlySyncFailure.displayText(resources: Resources): String = resources.getString(textRes)

/** The sentence a failed import is shown as. */
fun SourceImporter.SetupFailure.displayText(resources: Resources): String = kind.displayText(resources)
