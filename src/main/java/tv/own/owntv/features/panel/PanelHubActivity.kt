/*
 * Hosts a PanelHubController screen and returns the user's pick with RESULT_OK: a channel id under
 * channel_id or a query under search. Closing without a pick leaves the default canceled result.
 * The mode extra defaults to sports.
 */
package tv.own.owntv.features.panel

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

class PanelHubActivity : ComponentActivity() {
    private lateinit var hub: PanelHubController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hub = PanelHubController(
            activity = this,
            requestedMode = intent.getStringExtra("mode") ?: "sports",
            onChannelSelected = { channelId ->
                setResult(RESULT_OK, Intent().putExtra("channel_id", channelId))
                finish()
            },
            onCatalogSearch = { query ->
                setResult(RESULT_OK, Intent().putExtra("search", query))
                finish()
            },
            onCloseRequested = { finish() },
        )
        setContentView(hub.createView())
        // Back is handed to hub.back() rather than finishing the activity directly.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    hub.back()
                }
            },
        )
    }

    override fun onPause() {
        // Guards skip the controller when hub was never assigned.
        if (::hub.isInitialized) hub.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::hub.isInitialized) hub.resume()
    }

    override fun onDestroy() {
        if (::hub.isInitialized) hub.release()
        super.onDestroy()
    }
}
