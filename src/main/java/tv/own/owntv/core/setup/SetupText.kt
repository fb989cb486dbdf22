package tv.own.owntv.core.setup

import android.content.res.Resources
import tv.own.owntv.R
import tv.own.owntv.core.parser.HlsNotServedReason
import tv.own.owntv.core.parser.HlsProbe
import tv.own.owntv.core.parser.XtreamClient
import tv.own.owntv.core.util.FriendlySyncFailure

/** The sentence a failed sync is shown as. */
fun FriendlySyncFailure.displayText(resources: Resources): String = resources.getString(textRes)

/** The sentence a failed import is shown as. */
fun SourceImporter.SetupFailure.displayText(resources: Resources): String = kind.displayText(resources)

/** What the HLS support test found: the probe's answer first, else what the server declares. */
fun displayText(result: XtreamClient.HlsTestResult, resources: Resources): String =
    when (val probe = result.probe) {
        HlsProbe.Served -> resources.getString(R.string.setup_hls_result_served)
        is HlsProbe.NotServed -> when (val reason = probe.reason) {
            HlsNotServedReason.NotPlaylist -> resources.getString(R.string.setup_hls_result_not_playlist)
            is HlsNotServedReason.HttpStatus -> resources.getString(R.string.setup_hls_result_http, reason.code)
            HlsNotServedReason.NoChannel -> resources.getString(R.string.setup_hls_result_no_channel)
        }
        null -> resources.getString(
            when (result.declared) {
                true -> R.string.setup_hls_result_declared
                false -> R.string.setup_hls_result_declared_not
                null -> R.string.setup_hls_result_unknown
            },
        )
    }
