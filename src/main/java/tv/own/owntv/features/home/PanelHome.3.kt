package tv.own.owntv.features.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import tv.own.owntv.R
import tv.own.owntv.features.panel.PanelHubActivity
import tv.own.owntv.ui.stage.StageButton

private fun openHub(
    onOpenHub: ((String) -> Unit)?,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
    mode: String,
) {
    // A supplied callback replaces the activity launch; otherwise the mode travels as the "mode"
    // extra.
    if (onOpenHub != null) onOpenHub(mode)
    else launcher.launch(Intent(context, PanelHubActivity::class.java).putExtra("mode", mode))
}

// Bumps the revision on resume once the last refresh is more than a minute old.
private fun DisposableEffectScope.refreshOnResume(
    lifecycleOwner: LifecycleOwner,
    refreshedAt: MutableLongState,
    revision: MutableIntState,
): DisposableEffectResult {
    // A zero timestamp means nothing has loaded yet, so resume never bumps then; only a gap over
    // 60,000 ms does. A refresh at t and a resume at t+61 s bumps, while t+59 s does not.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME &&
            refreshedAt.longValue > 0L &&
            System.currentTimeMillis() - refreshedAt.longValue > 60_000L
        ) {
            revision.intValue = revision.intValue + 1
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops an old composition from still bumping the revision.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Any exception from requestFocus, such as a requester not yet attached, becomes false instead of
 * crashing.
 */
private fun requestFirstFocus(first: FocusRequester): Boolean =
    runCatching { first.requestFocus() }.isSuccess

// Builds tiles from the remote JSON rows stored under the given key.
private fun tmdbTiles(
    remote: MutableState<JSONObject?>,
    onSearch: (String) -> Unit,
    key: String,
): List<HomeTile> {
    // A null document or a missing or non-array key yields no tiles.
    val rows = remote.value?.optJSONArray(key) ?: return emptyList()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        // Falls back to "name" when "title" is blank or absent.
        val title = row.optString("title").ifBlank { row.optString("name") }
        // The key prefix keeps ids distinct across lists, e.g. "series" + "42" gives "series42".
        // optInt yields 0 when absent, so year and id become null.
        HomeTile(
            key + row.optString("id"),
            title,
            row.optString("poster"),
            row.optString("backdrop"),
            if (key == "series") "series" else "movie",
            row.optInt("year").takeIf { it > 0 },
            row.optInt("id").takeIf { it > 0 },
            { onSearch(title) },
        )
    }
}

@Composable
private fun TileActions(
    tile: HomeTile,
    onOpenHub: ((String) -> Unit)?,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    context: Context,
    selectedTile: androidx.compose.runtime.MutableState<HomeTile?>,
) {
    Column(
        modifier =
            androidx.compose.ui.Modifier.width(480.dp)
                .background(
                    tv.own.owntv.ui.theme.StageColors.GlassOff,
                    androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                )
                .padding(28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
    ) {
        androidx.tv.material3.Text(
            tile.title,
            color = tv.own.owntv.ui.theme.StageColors.Text,
            fontSize = 24.sp,
        )
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_from_service),
            {
                // The selection is cleared before acting, which dismisses this panel.
                selectedTile.value = null
                tile.open()
            },
        )
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_streams_links),
            {
                selectedTile.value = null
                openHub(
                    onOpenHub,
                    launcher,
                    context,
                    tv.own.owntv.features.panel.PanelStreamLink.route(
                        tile.title, tile.mediaType, tile.year, tile.tmdbId
                    ),
                )
            },
        )
        StageButton(
            androidx.compose.ui.res.stringResource(R.string.panel_choice_cancel),
            { selectedTile.value = null },
        )
    }
}
