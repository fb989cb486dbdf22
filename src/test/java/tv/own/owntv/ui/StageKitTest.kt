/*
 * Checks the app's screen helpers under Robolectric, which supplies the real Android Bitmap the
 * backdrop test needs. The tests cover unit scaling, frost blending between blur levels,
 * background ingest, focus colours, channel paging, the file browser, keyboard measuring, title
 * badges, panel widths and clock colours. Each test builds its own inputs, and the file tests work
 * in new temp folders.
 */
package tv.own.owntv.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.own.owntv.core.settings.PanelShares
import tv.own.owntv.features.settings.data.computePanelWidths
import tv.own.owntv.features.shell.components.cinematicQualityBadges
import tv.own.owntv.features.shell.components.parseClockHex
import tv.own.owntv.ui.components.BrowseMode
import tv.own.owntv.ui.components.TvImeMetrics
import tv.own.owntv.ui.components.TvImeWatcher
import tv.own.owntv.ui.components.chNavTarget
import tv.own.owntv.ui.components.ingestBackgroundImage
import tv.own.owntv.ui.components.listingFor
import tv.own.owntv.ui.stage.StageFocus
import tv.own.owntv.ui.stage.stageButtonColors
import tv.own.owntv.ui.theme.BlurredBackdrop
import tv.own.owntv.ui.theme.StageAccent
import tv.own.owntv.ui.theme.mpx

@RunWith(RobolectricTestRunner::class)
class StageKitTest {
    /**
     * The three accent colours are told apart in the asserts: green is the fill, black the second
     * colour, cyan the third.
     */
    private val accent = StageAccent(Color.Green, Color.Black, Color.Cyan)

    @Test
    fun mpxIsAFixedShareOfADp() {
        // 18 mpx equals 10 dp, so one mpx is 10/18 ≈ 0.556 dp.
        assertEquals(10.dp, 18.mpx)
    }

    @Test
    fun frostBlendsTheTwoNearestLevels() {
        val levels = List(10) { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).asImageBitmap() }
        val backdrop = BlurredBackdrop(levels, Size(1920f, 1080f))
        // Ten levels span 0..9, and 0.9 × 9 = 8.1, so levels 8 and 9 blend with 0.1 of the weight
        // on the upper one.
        val frost = backdrop.frostFor(0.9f)!!
        assertSame(levels[8], frost.lower)
        assertSame(levels[9], frost.upper)
        assertEquals(0.1f, frost.upperWeight, 0.001f)
        // 1.0 × 9 lands exactly on level 9, so there is no upper level to blend.
        val full = backdrop.frostFor(1f)!!
        assertSame(levels[9], full.lower)
        assertNull(full.upper)
        // With no levels there is no frost at all.
        assertNull(BlurredBackdrop(emptyList(), Size(1f, 1f)).frostFor(0.5f))
    }

    @Test
    fun aPictureThatCannotBeReadKeepsTheCurrentBackground() {
        val dir = Files.createTempDirectory("background").toFile()
        // The app icon serves as a picture that can be read, and the returned path names the file
        // that was kept.
        val current = File(ingestBackgroundImage(File("src/main/res/mipmap/owntv_icon_olive_cream.png"), dir))
        // runCatching swallows whatever the missing file raises, and the check is only that the
        // folder still holds the one earlier file.
        runCatching { ingestBackgroundImage(File(dir, "missing.png"), dir) }
        assertEquals(listOf(current.name), dir.list()!!.toList())
    }

    @Test
    fun focusInvertsButtonsToTheAccent() {
        // With the second flag set, the fill is the accent and the text is black. With only the
        // first flag set, the fill is a 20% accent wash with accent text. With neither flag, the
        // base colours passed in are used.
        assertEquals(Color.Green to Color.Black, stageButtonColors(false, true, accent, Color.Gray, Color.White))
        assertEquals(Color.Green.copy(alpha = 0.2f) to Color.Green, stageButtonColors(true, false, accent, Color.Gray, Color.White))
        assertEquals(Color.Gray to Color.White, stageButtonColors(false, false, accent, Color.Gray, Color.White))
        // FX rings with the accent's third colour and FILLED with its second.
        assertEquals(Color.Cyan, StageFocus.FX.ring(accent))
        assertEquals(Color.Black, StageFocus.FILLED.ring(accent))
    }

    @Test
    fun channelKeysPageWithinTheList() {
        // ChannelUp from 4 by 10 stops at 0, ChannelDown from 4 moves by 20 to 24, and PageDown
        // from 45 stops at 50, the count itself.
        assertEquals(0, chNavTarget(Key.ChannelUp, 4, 50, 10, 10))
        assertEquals(24, chNavTarget(Key.ChannelDown, 4, 50, 10, 20))
        assertEquals(50, chNavTarget(Key.PageDown, 45, 50, 10, 10))
        assertNull(chNavTarget(Key.DirectionDown, 4, 50, 10, 10))
    }

    @Test
    fun browserListsVisibleFoldersAndWantedFiles() {
        val dir = Files.createTempDirectory("browse").toFile()
        // The dot folder must be left out, and the sort ignores case, so "A" comes before "b".
        listOf("b", "A", ".hidden").forEach { File(dir, it).mkdir() }
        listOf("x.SRT", "y.txt", "a.srt").forEach { File(dir, it).writeText("") }
        val files = listingFor(BrowseMode.FILE, dir, setOf("srt"))
        assertEquals(listOf("A", "b"), files.folders.map { it.name })
        // The extension match ignores case, and "y.txt" is dropped.
        assertEquals(listOf("a.srt", "x.SRT"), files.files.map { it.name })
        assertEquals(0, listingFor(BrowseMode.FOLDER, dir, null).files.size)
        assertEquals(0, listingFor(BrowseMode.FILE, null, null).folders.size)
        dir.deleteRecursively()
    }

    @Test
    fun keyboardIsMeasuredFromInsetThenFrameThenEstimated() {
        assertEquals(TvImeMetrics.Source.IME_INSET, TvImeWatcher.metricsFor(1080, 400, 500, false).source)
        // The keyboard top is 1080 − 400 = 680 from the inset, even when a frame value is present.
        assertEquals(680, TvImeWatcher.metricsFor(1080, 400, 0, false).keyboardTopPx)
        assertEquals(TvImeMetrics.Source.VISIBLE_FRAME, TvImeWatcher.metricsFor(1080, 0, 500, false).source)
        // A 50 px frame is not taken as a keyboard, so the result depends on the last flag: true
        // gives an estimate, false gives no keyboard.
        assertEquals(TvImeMetrics.Source.ESTIMATE, TvImeWatcher.metricsFor(1080, 0, 50, true).source)
        assertEquals(false, TvImeWatcher.metricsFor(1080, 0, 50, false).visible)
    }

    @Test
    fun titleBadgesAndPanelWidthsAndClockColours() {
        // Level 4 reads as "4K UHD", and bullet-separated text splits into separate badges.
        assertEquals(listOf("4K UHD", "HDR", "Atmos"), cinematicQualityBadges(4, "HDR • Atmos"))
        assertEquals(emptyList<String>(), cinematicQualityBadges(0, null))
        // 1000 − 40 = 960 dp is split 30/50/20, giving 288, 480 and 192.
        val widths = computePanelWidths(PanelShares(30, 50, 20), 1000.dp, 40.dp)
        assertEquals(288f, widths.category.value, 0.01f)
        assertEquals(480f, widths.list.value, 0.01f)
        assertEquals(192f, widths.preview.value, 0.01f)
        // "#RRGGBB" gives an opaque colour, and a name such as "accent" gives null.
        assertEquals(Color(0xFF1E90FF), parseClockHex("#1E90FF"))
        assertNull(parseClockHex("accent"))
    }
}
