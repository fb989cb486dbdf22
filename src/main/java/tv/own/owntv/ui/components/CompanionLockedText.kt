package tv.own.owntv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.own.owntv.R

/** What the phone-link screens say once the companion server has closed after too many wrong PINs. */
@Composable
fun companionLockedText(): String = stringResource(R.string.settings_remote_locked)
