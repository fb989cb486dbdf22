package tv.own.owntv.features.shell.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import tv.own.owntv.core.metadata.CastMember
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageSpecChip
import tv.own.owntv.ui.stage.StageTitleArt
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.StageRadii
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText

/** What the title stage shows of the focused movie or series: art, facts, badges, plot and cast. */
data class VodTitleInfo(
    val title: String,
    val logoUrl: String? = null,
    val backdropUrl: String? = null,
    val posterUrl: String? = null,
    val year: Int? = null,
    val genres: List<String> = emptyList(),
    val runtimeSecs: Int? = null,
    val rating: Double? = null,
    val qualityBadges: List<String> = emptyList(),
    val plot: String? = null,
    val cast: List<CastMember> = emptyList(),
)

/** The title's logo art, or its name in large type when it has none or the logo fails. */
@Composable
private fun VodTitleName(info: VodTitleInfo, size: Int) {
    var logoFailed by remember(info.logoUrl) { mutableStateOf(false) }
    val logo = info.logoUrl
    if (logo != null && !logoFailed) {
        StageTitleArt(logo, info.title, Modifier.height((size * 2.4f).mpx).widthIn(max = 520.mpx)) { logoFailed = true }
    } else {
        Text(info.title, color = StageColors.Text, style = stageText(size, 800), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The facts under the name: year · rating · runtime, then the quality badges and the genres. */
@Composable
private fun VodTitleFacts(info: VodTitleInfo) {
    val line = vodLine(info.year, info.rating, info.runtimeSecs)
    if (line.isNotEmpty()) Text(line, color = StageColors.Muted, style = stageText(19, 600), maxLines = 1)
    val tags = info.qualityBadges + info.genres.take(3)
    if (tags.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.mpx), verticalArrangement = Arrangement.spacedBy(6.mpx)) {
            tags.forEach { StageSpecChip(it) }
        }
    }
}

/** The cinematic hero over the backdrop: name or logo, facts, plot and the first of the cast. */
@Composable
fun VodHero(info: VodTitleInfo, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        VodTitleName(info, 48)
        VodTitleFacts(info)
        info.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = StageColors.Body, style = stageText(19, 400), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        if (info.cast.isNotEmpty()) {
            Text(info.cast.take(4).joinToString(", ") { it.name }, color = StageColors.Dim, style = stageText(16, 600), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The details card beside the list: the backdrop (or poster) still, name, facts and plot of [info],
 * and the remote [hints] at its foot; with no title focused it shows the movie or [series] glyph.
 */
@Composable
fun VodDetailsCard(info: VodTitleInfo?, hints: List<Pair<String, String>>, series: Boolean, modifier: Modifier = Modifier) {
    Column(modifier.stageGlass(StageRadii.Sheet).padding(20.mpx), verticalArrangement = Arrangement.spacedBy(12.mpx)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(StageRadii.Poster))) {
            VodPosterArt(info?.backdropUrl ?: info?.posterUrl, if (series) OwnTVIcon.SERIES else OwnTVIcon.MOVIES)
        }
        if (info != null) {
            VodTitleName(info, 30)
            VodTitleFacts(info)
            info.plot?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.weight(1f, fill = false), color = StageColors.Body, style = stageText(17, 400), overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.weight(1f))
        StageKeyHints(hints)
    }
}
