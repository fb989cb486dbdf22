/*
 * Renders HomeLiveRow alone in a bare ComponentActivity in on-now mode over a hand-built
 * GuideSliceState, without the app shell. It then reads the Compose semantics tree directly. The
 * text checks cover the channel number, the name and the programme label. The click goes through
 * the card's OnClick semantics action, and the tune callback records what it receives, so the test
 * can compare the channel id and list handed back.
 */
package tv.own.owntv.features.home

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.EpgProgrammeEntity
import tv.own.owntv.core.home.GuideSliceState
import tv.own.owntv.core.model.HomeLiveRowMode
import tv.own.owntv.root
import tv.own.owntv.all

/** The home on-now slice: each channel's current programme with its time left, a logo-less channel's number on its plate, and OK tunes the channel with the slice as the zap list. */
@RunWith(RobolectricTestRunner::class)
class HomeGuideSliceTest {
    @Test
    fun onNowRowShowsTheCurrentProgrammeAndTunesOnOk() {
        val now = 1_700_000_000_000L
        val alpha = ChannelEntity(id = 1, sourceId = 1, name = "Alpha", streamUrl = "http://127.0.0.1/1.ts", number = 7)
        val beta = ChannelEntity(id = 2, sourceId = 1, name = "Beta", streamUrl = "http://127.0.0.1/2.ts", number = 8)
        // The programme started ten minutes before now and ends 61 s after it, so it is current.
        // The label is only checked for holding a 2.
        val news = EpgProgrammeEntity(sourceId = 1, epgChannelId = "alpha", startMs = now - 600_000, stopMs = now + 61_000, title = "Morning News")
        val guide = GuideSliceState(listOf(alpha, beta), mapOf(alpha.id to news), now)
        // The tune callback fills this with the channel id and the list it got. It stays null if
        // OK never reaches the callback.
        var tuned: Pair<Long, List<ChannelEntity>>? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            HomeLiveRow("Favourites", HomeLiveRowMode.ON_NOW, emptyList(), guide, { id, list -> tuned = id to list }, {}, null, 0.dp, {})
        }
        // Advances the main looper 100 ms so the first composition has run before the tree is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val texts = all(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        assertTrue(texts.toString(), "7" in texts && "Beta" in texts)
        assertTrue(texts.toString(), texts.any { it.startsWith("Morning News · ") && "2" in it })

        // The card is the first clickable node whose subtree holds the text Alpha.
        val card = all(root(activity)).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Alpha" } }
        }
        card.config[SemanticsActions.OnClick].action!!.invoke()
        // Expects Alpha's id, with both channels of the slice, in slice order, as the list.
        assertEquals(1L to listOf(alpha, beta), tuned)
    }
}
