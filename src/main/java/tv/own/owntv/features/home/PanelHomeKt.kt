package tv.own.owntv.features.home

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import org.json.JSONObject
import tv.own.owntv.R
import tv.own.owntv.ui.stage.StageButton
import tv.own.owntv.ui.stage.StageSurface
import tv.own.owntv.ui.theme.mpx

// Items of the dashboard's lazy column: header, hero banner, tile rows, upcoming sports and a TMDB status note.
private fun LazyListScope.panelHomeDashboardItems(
    popularMovies: List<HomeTile>,
    popularSeries: List<HomeTile>,
    continued: List<HomeTile>,
    localMovies: List<HomeTile>,
    localSeries: List<HomeTile>,
    first: FocusRequester,
    refreshing: MutableState<Boolean>,
    revision: MutableIntState,
    hero: HomeTile?,
    selectedTile: MutableState<HomeTile?>,
    focused: MutableState<HomeTile?>,
    remote: MutableState<JSONObject?>,
    onOpenHub: (String) -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    panelError: MutableState<Boolean>,
) {
    item { DashboardHeader(first, refreshing, revision) }
    item {
        Box(
            Modifier
                .fillMaxWidth()
                .height(310.mpx)
                .background(Color(0xFF102421), RoundedCornerShape(18.dp)),
        ) {
            // Prefer a non-blank backdrop, otherwise fall back to the poster.
            val image = hero?.backdrop?.takeIf { it.isNotBlank() } ?: hero?.poster
            // Both backdrop and poster may be blank, in which case only the tinted box shows.
            if (!image.isNullOrBlank()) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Drawn over the image with alpha 0x99 (153/255, about 60%) so the labels stay
            // readable on any picture.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x99030D0B))
                    .padding(30.mpx),
                verticalArrangement = Arrangement.Bottom,
            ) {
                PanelLabel(if (hero == null) stringResource(R.string.panel_welcome_to_owntv) else hero.title, 28.sp)
                Spacer(Modifier.height(12.mpx))
                PanelLabel(
                    stringResource(
                        if (hero == null) {
                            R.string.panel_your_movies_series_and_sports_all_in_one_place
                        } else {
                            R.string.panel_discover_your_next_watch
                        },
                    ),
                    15.sp,
                )
                // The explore button exists only with a hero, matching the generic texts above.
                hero?.let { tile ->
                    StageButton(
                        stringResource(R.string.panel_explore_title),
                        { selectedTile.value = tile },
                        fontSize = 19,
                    )
                }
            }
        }
    }
    // Empty lists emit no item at all, while the sports item is always emitted.
    if (popularMovies.isNotEmpty()) {
        item { PopularMoviesRow(popularMovies, selectedTile, focused) }
    }
    if (popularSeries.isNotEmpty()) {
        item { PopularSeriesRow(popularSeries, selectedTile, focused) }
    }
    if (continued.isNotEmpty()) {
        item { ContinueWatchingRow(continued, selectedTile, focused) }
    }
    // optJSONArray gives null when the key is missing or isn't an array. Reading it here decides
    // between the match cards and the guide button.
    val sports = remote.value?.optJSONArray("sports")
    item {
        PanelLabel(stringResource(R.string.panel_upcoming_sports), 21.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.mpx)) {
            // A null and an empty array are treated alike, with one button in place of the cards.
            if (sports != null && sports.length() > 0) {
                // Every element must be a JSON object, since getJSONObject throws on anything
                // else.
                items(sports.length()) { i ->
                    val e = sports.getJSONObject(i)
                    StageSurface(
                        { hub(onOpenHub, launcher, context, "sports") },
                        12.dp,
                        Modifier
                            .width(400.mpx)
                            .background(Color(0xFF17332E), RoundedCornerShape(12.dp)),
                    ) { _ ->
                        Column(Modifier.padding(20.mpx)) {
                            // optString gives "" for missing fields, so absent teams still render
                            // as " vs ".
                            PanelLabel(e.optString("league"), 12.sp)
                            PanelLabel(e.optString("home") + " vs " + e.optString("away"), 17.sp)
                            // Date and time are shown as sent, with a fixed UTC suffix and no
                            // conversion.
                            PanelLabel(e.optString("date") + "  " + e.optString("time") + " UTC", 12.sp)
                        }
                    }
                }
            } else {
                item {
                    StageButton(
                        stringResource(R.string.panel_open_sports_guide),
                        { hub(onOpenHub, launcher, context, "sports") },
                        fontSize = 19,
                    )
                }
            }
        }
    }
    if (localMovies.isNotEmpty()) {
        item { LocalMoviesRow(localMovies, selectedTile, focused) }
    }
    if (localSeries.isNotEmpty()) {
        item { LocalSeriesRow(localSeries, selectedTile, focused) }
    }
    item {
        // Status note: panel failure first, then TMDB errors, then a disabled TMDB, else the default hint.
        PanelLabel(
            stringResource(
                when {
                    // Order matters: a panel failure hides any TMDB state, even when remote
                    // reports tmdb_error.
                    panelError.value -> R.string.panel_home_extras_are_unavailable_refresh_to_try_again
                    // optBoolean gives false for a missing key, so this is true only when the key
                    // is present and true.
                    remote.value?.optBoolean("tmdb_error") == true ->
                        R.string.panel_tmdb_could_not_be_reached_check_tmdb_in_the_panel
                    // A missing key also reads as false and shows the enable hint. With no remote
                    // object at all, the comparison is null rather than false, so the default hint
                    // shows.
                    remote.value?.optBoolean("tmdb_enabled") == false ->
                        R.string.panel_enable_tmdb_in_the_panel_to_add_popular_movie_and_series_rows
                    else -> R.string.panel_tmdb_discovery_titles_open_a_search_in_your_own_sources_this_prod
                },
            ),
            12.sp,
            Color(0xFF9EBBB4),
        )
    }
}
