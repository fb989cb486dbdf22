package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import org.koin.androidx.compose.koinViewModel
import tv.own.owntv.R
import tv.own.owntv.core.home.TrendingHomeItem
import tv.own.owntv.core.metadata.MetadataImages
import tv.own.owntv.features.home.HomeViewModel
import tv.own.owntv.ui.components.BackgroundPicture
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageProgress
import tv.own.owntv.ui.stage.drawInnerRing
import tv.own.owntv.ui.stage.drawOuterRing
import tv.own.owntv.ui.stage.stageBackground
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.dissolveEdges
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.LocalBackground
import tv.own.owntv.ui.theme.LocalBlurredBackdrop
import tv.own.owntv.ui.theme.LocalStagePalette
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/**
 * A miniature of the Home screen, built from the stage primitives
 * (`stageAccent`, `stageText`, `StageProgress`, the app's own icons) on the user's
 * backdrop and the trending artwork Home shows. It is composed at TV size and
 * scaled down to fit the settings panel.
 */
@Composable
fun SettingsLivePreview() {
    // Same view model as Home — the hero and row artwork come from its trending items.
    val uiState by koinViewModel<HomeViewModel>().uiState.collectAsStateWithLifecycle()
    // An empty trending list leaves no hero, which removes the hero image and leaves the shelf row
    // empty.
    val trending = uiState.trendingItems
    val hero = trending.firstOrNull()

    // Look decisions come from the same stage tokens the Home screen uses.
    val scheme = stageAccent
    val palette = LocalStagePalette.current
    // The same value feeds both the clip and the ring radius, so the ring follows the clipped
    // corners.
    val panelCorner = 18.mpx // matches the Settings panels

    val ink = palette.ink

    SettingPanelHeading(stringResource(R.string.settings_quick_live_preview))

    // The preview is composed at real TV size (1920x1080 → 16:9) inside a frame of
    // the SAME ratio, so a single uniform scale makes every gap, padding, glyph and
    // font shrink by exactly the same factor.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1920f / 1080f)
            .clip(RoundedCornerShape(panelCorner))
            // ONE complete ring on the frame (matches the section panels).
            .drawBehind {
                // The ring is one mpx wide at 10% ink, the same line weight and tint as the
                // divider below the caption.
                drawInnerRing(ink.copy(alpha = 0.10f), 1.mpx.toPx(), panelCorner.toPx())
            },
    ) {
        // Dp divided by Dp gives a plain Float. A frame half as wide as 1920.mpx gives 0.5, so
        // the 1920 × 1080 canvas draws as 960 × 540. That fits the 16:9 frame exactly because both
        // share the ratio.
        val scale = maxWidth / 1920.mpx
        // The unbounded wrapContentSize lets requiredSize lay out the full TV size even though the
        // frame is smaller. graphicsLayer then shrinks only the drawing, not the measured layout.
        Box(
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(1920.mpx, 1080.mpx)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Scaling about the top-left corner keeps the shrunken canvas pinned to the
                    // frame's top-left, matching the TopStart alignment. The default centre origin
                    // would shift it away from the frame.
                    transformOrigin = TransformOrigin(0f, 0f)
                },
        ) {
            // 1. The user's backdrop picture, when one is configured.
            val background = LocalBackground.current
            // Box draws children in order, so the accent-tinted stage background below lies on top
            // of this picture, and the hero and copy lie on top of both.
            if (background.showsPicture) {
                BackgroundPicture(
                    background = background,
                    blurred = LocalBlurredBackdrop.current,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The stage background, tinted with the accent.
            Box(modifier = Modifier.fillMaxSize().stageBackground(scheme.accent))

            // 2. The hero backdrop from Home, with its edges dissolved; nothing is
            //    drawn when Home has no trending item.
            if (hero != null) {
                // At 1240 × 760 aligned to the top-right, the image's left edge sits at x = 680 on
                // the 1920-wide canvas.
                AsyncImage(
                    model = backdropOf(hero),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(1240.mpx, 760.mpx)
                        .dissolveEdges(
                            start = 0.45f,
                            bottom = 0.35f,
                        ),
                )
            }

            // 3. The icon rail — a glass bar with the dock's icons.
            Column(
                modifier = Modifier
                    .padding(start = 26.mpx, top = 230.mpx)
                    .width(60.mpx)
                    .stageGlass(radius = 30.mpx)
                    .padding(vertical = 18.mpx),
                // The dock's seven destinations, with Home highlighted.
                verticalArrangement = Arrangement.spacedBy(22.mpx),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the index is used. The `when` below repeats the same order, so reordering
                // one requires reordering the other. Index 1 (HOME) is the one tinted with the
                // accent.
                listOf(
                    OwnTVIcon.SEARCH,
                    OwnTVIcon.HOME,
                    OwnTVIcon.LIVE_TV,
                    OwnTVIcon.EPG,
                    OwnTVIcon.MOVIES,
                    OwnTVIcon.SERIES,
                    OwnTVIcon.DOWNLOADS,
                ).forEachIndexed { axis, _ ->
                    OwnTVIcon(
                        icon = when (axis) {
                            0 -> OwnTVIcon.SEARCH
                            1 -> OwnTVIcon.HOME
                            2 -> OwnTVIcon.LIVE_TV
                            3 -> OwnTVIcon.EPG
                            4 -> OwnTVIcon.MOVIES
                            5 -> OwnTVIcon.SERIES
                            else -> OwnTVIcon.DOWNLOADS
                        },
                        tint = if (axis == 1) scheme.accent else StageColors.Muted,
                        modifier = Modifier.size(26.mpx),
                    )
                }
            }

            // 4. Hero copy — accent kicker, the hero's title, then the play and
            //    trailer buttons.
            Column(
                modifier = Modifier
                    .padding(start = 150.mpx, top = 300.mpx)
                    .width(820.mpx),
            ) {
                Text(
                    text = stringResource(R.string.home_row_now_trending).uppercase(),
                    color = scheme.accent,
                    style = stageText(15, 800, letterSpacing = 0.12.em),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = titleOf(hero) ?: stringResource(R.string.home_row_now_trending),
                    color = StageColors.Text,
                    style = stageText(92, 800, letterSpacing = (-0.027173912f).em),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 10.mpx),
                )
                Row(
                    modifier = Modifier.padding(top = 40.mpx),
                    horizontalArrangement = Arrangement.spacedBy(16.mpx),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Filled play pill — the stage button recipe.
                    Row(
                        modifier = Modifier
                            .height(64.mpx)
                            .drawBehind {
            // The focus-coloured ring is drawn unconditionally, so the play pill always looks
            // focused. Its 22 radius matches the pill's corners.
            drawOuterRing(
                scheme.focus,
                3.mpx.toPx(),
                22.mpx.toPx(),
            )
        }
                            .background(scheme.accent, RoundedCornerShape(22.mpx))
                            .padding(horizontal = 30.mpx),
                        // Real button rows/glyphs/type, authored at the TV size.
                        horizontalArrangement = Arrangement.spacedBy(12.mpx),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OwnTVIcon(
                            icon = OwnTVIcon.PLAY,
                            tint = scheme.onAccent,
                            modifier = Modifier.size(22.mpx),
                            filled = true,
                        )
                        Text(
                            text = stringResource(R.string.home_trending_play),
                            color = scheme.onAccent,
                            style = stageText(22, 700),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Trailer — the matching glass button.
                    Row(
                        modifier = Modifier
                            .height(64.mpx)
                            .stageGlass(radius = 22.mpx)
                            .padding(horizontal = 30.mpx),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.home_trending_trailer),
                            color = StageColors.Text,
                            style = stageText(22, 700),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // 5. The shelf — a heading and a row of trending artwork, each with a
            //    sample progress bar.
            Column(
                modifier = Modifier.padding(start = 150.mpx, top = 760.mpx),
            ) {
                Text(
                    text = stringResource(R.string.home_row_keep_watching),
                    color = StageColors.Text,
                    style = stageText(27, 800),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Five 380-wide cards with four 24 gaps take 1996 mpx, which is more than the 1770
                // left after the 150 inset.
                Row(
                    modifier = Modifier.padding(top = 18.mpx),
                    horizontalArrangement = Arrangement.spacedBy(24.mpx),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Skip the hero; show up to five of the following items.
                    trending.drop(1).take(5).forEachIndexed { position, _ ->
                        Column(modifier = Modifier.width(380.mpx)) {
                            AsyncImage(
                                model = backdropOf(trending.drop(1)[position]),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(214.mpx)
                                    .clip(RoundedCornerShape(16.mpx))
                                    .background(ink.copy(alpha = 0.06f)),
                            )
                            StageProgress(
                                fraction = listOf(0.55f, 0.30f, 0.80f, 0.45f, 0.20f)[position],
                                modifier = Modifier.padding(top = 10.mpx).fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }

    // Caption under the preview, then a divider.
    Text(
        text = stringResource(R.string.settings_live_preview_note),
        color = StageColors.Muted,
        style = stageText(15, 500),
        modifier = Modifier.padding(start = 2.mpx, top = 12.mpx),
    )
    // This is a hairline divider, one mpx high in the same 10% ink as the frame ring.
    Box(
        modifier = Modifier
            .padding(top = 22.mpx, bottom = 18.mpx)
            .fillMaxWidth()
            .height(1.mpx)
            .background(ink.copy(alpha = 0.10f)),
    )
}

/**
 * The localized title is used unless it is blank (empty or whitespace), then the canonical title.
 * The result is null when there is no item.
 */
private fun titleOf(item: TrendingHomeItem?): String? =
    item?.snapshot?.let { it.localizedTitle.ifBlank { it.canonicalTitle } }

/**
 * Image for a trending item: the metadata backdrop first, else the item's own
 * backdrop, else its poster.
 */
fun backdropOf(item: TrendingHomeItem): String? =
    MetadataImages.backdrop(item.snapshot.backdropPath, "w780")
        ?: when (item) {
            is TrendingHomeItem.Movie -> item.movie.backdropUrl ?: item.movie.posterUrl
            is TrendingHomeItem.Series -> item.series.backdropUrl ?: item.series.posterUrl
        }
