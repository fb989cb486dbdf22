/*
 * Composable overload that looks up the failure's display text through the Resources of the
 * current composition's Context, using the non-composable displayText.
 */
package tv.own.owntv.ui.components

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import tv.own.owntv.core.setup.displayText
import tv.own.owntv.core.util.FriendlySyncFailure

@Composable
public fun FriendlySyncFailure.displayText(): String {
  val context: Context = LocalContext.current
  return this.displayText(context.getResources())
}
