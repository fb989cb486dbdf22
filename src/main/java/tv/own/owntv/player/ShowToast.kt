/*
 * Shows a long toast only while the epoch still matches, cancelling any toast already shown.
 */
package tv.own.owntv.player

import android.widget.Toast

internal fun OwnTVPlayer.showToast(epoch: Int, message: String) {
    if (epoch != toastEpoch.get()) return
    activeToast?.cancel()
    val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
    toast.show()
    activeToast = toast
}
