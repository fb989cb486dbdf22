package tv.own.owntv.core.companion

import android.graphics.Bitmap
import tv.own.owntv.core.util.FriendlySyncFailure

/** Where the TV's companion web server stands, as the phone screens show it. */
sealed interface CompanionServerState {
    data object Idle : CompanionServerState
    data object Starting : CompanionServerState

    /** Open on [urls]; a phone must enter [pin] first. [qr] encodes the first URL. */
    data class Listening(val qr: Bitmap?, val urls: List<String>, val pin: String) : CompanionServerState

    /** Closed after too many wrong PINs; a new start draws a new PIN. */
    data object Locked : CompanionServerState
    data class Failed(val failure: FriendlySyncFailure) : CompanionServerState
}
