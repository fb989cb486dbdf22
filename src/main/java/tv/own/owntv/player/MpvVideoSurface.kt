/*
 * Hosts video surfaces and caption overlays inside Compose. MpvVideoSurface collects the player's
 * aspect, size, zoom and fps flows, passes fps into the auto frame rate effect and creates an
 * MpvSurfaceView. ExoPreviewSurface does the same for a LivePreviewEngine, handing it a Surface
 * from either a SurfaceView or a TextureView and taking it back when that surface is destroyed.
 * Both sizes come from one videoZoom modifier, which is shared by the surface and every overlay so
 * captions and freeze frames cover the same rectangle as the picture. A change of reset token or
 * surface generation discards and recreates the surface view. StyledSubtitleView turns the
 * subtitle settings into a media3 caption style, and Cue.anchor moves text cues.
 */
package tv.own.owntv.player

import android.graphics.SurfaceTexture
import android.text.Layout
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.settings.SubtitleStyle

/**
 * Up to 30 nudges 100 ms apart, so the post-reset layout loop gives up after about 3 seconds if no
 * surface attaches.
 */
private const val SURFACE_LAYOUT_NUDGES = 30
private const val SURFACE_LAYOUT_NUDGE_MS = 100L

@Composable
fun MpvVideoSurface(
    player: OwnTVPlayer,
    modifier: Modifier = Modifier,
    autoFrameRate: Boolean = true,
    afrMatchResolution: Boolean = false,
    afrHoldSecs: Int = 0,
) {
    val aspect by player.videoAspect.collectAsStateWithLifecycle()
    val videoSize by player.videoSize.collectAsStateWithLifecycle()
    val zoom by player.zoomMode.collectAsStateWithLifecycle()
    val fps by player.videoFps.collectAsStateWithLifecycle()
    // Remembered per player, so recompositions reuse one engine and a different player instance
    // gets a new one.
    val engine = remember(player) { MpvPlaybackEngine(player) }
    // Film matching is a movies/series concern — skip for live.
    val afrPlayer = if (!player.isLiveContent()) engine else null
    // For live content afrPlayer is null, so no engine is passed and only the fps, size and hold
    // settings reach the effect.
    AutoFrameRateEffect(fps, autoFrameRate, afrPlayer, videoSize, afrMatchResolution, afrHoldSecs)

    BoxWithConstraints(
        modifier = modifier.background(Color.Black).clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth and maxHeight come from BoxWithConstraints, so the zoom is computed against the
        // space this box actually receives.
        val zoomedModifier = Modifier.videoZoom(zoom, aspect, videoSize, maxWidth, maxHeight)
        val surfaceResetToken by player.surfaceResetToken.collectAsStateWithLifecycle()
        // After a surface reset, nudge the host view's layout a few times
        // until the recreated surface gets attached.
        val hostView = LocalView.current
        LaunchedEffect(surfaceResetToken) {
            // Zero is the token's starting value, so nothing is nudged on first composition, only
            // after a reset has bumped it.
            if (surfaceResetToken == 0) return@LaunchedEffect
            repeat(SURFACE_LAYOUT_NUDGES) {
                // requestLayout plus invalidate forces fresh measure and draw passes on the host
                // view, giving the recreated surface view a chance to be laid out and attached.
                hostView.requestLayout()
                hostView.invalidate()
                delay(SURFACE_LAYOUT_NUDGE_MS)
                // Stop as soon as a surface is attached.
                if (player.hasAttachedSurface) return@LaunchedEffect
            }
        }
        // key() recreates the AndroidView whenever the surface reset token changes.
        key(surfaceResetToken) {
            // update runs again when fps or autoFrameRate change; with the switch off or fps still
            // null the view receives 0f.
            AndroidView(
                factory = { MpvSurfaceView(it, player) },
                modifier = zoomedModifier,
                update = { it.applyVideoFrameRate(if (autoFrameRate) fps ?: 0f else 0f) },
            )
        }
        val exoActive by player.exoActiveState.collectAsStateWithLifecycle()
        val exoSubOn by player.exoSubtitleOn.collectAsStateWithLifecycle()
        // The overlay is composed only while the Exo path is active and its subtitles are on;
        // otherwise no SubtitleView exists at all.
        if (exoActive && exoSubOn) {
            val cues by player.exoCues.collectAsStateWithLifecycle()
            StyledSubtitleView(cues = cues, modifier = zoomedModifier)
        }
        // While a freeze frame is set, it covers the video surface.
        val freeze by player.freezeFrame.collectAsStateWithLifecycle()
        // FillBounds stretches the bitmap to the zoomed rectangle whatever its pixel size, so it
        // lines up with the surface it hides.
        freeze?.let { frame ->
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = null,
                modifier = zoomedModifier,
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

@Composable
fun ExoPreviewSurface(
    engine: LivePreviewEngine,
    modifier: Modifier = Modifier,
    keepAwake: Boolean = false,
    autoFrameRate: Boolean = false,
    /** TextureView instead of a SurfaceView. */
    textureView: Boolean = false,
    /** The whole picture with bars, whatever the engine's zoom. */
    letterbox: Boolean = false,
) {
    val fps by engine.videoFps.collectAsStateWithLifecycle()
    // Keyed on both engine and autoFrameRate, so toggling the flag or swapping engines re-sends
    // the setting.
    LaunchedEffect(engine, autoFrameRate) { engine.setAutoFrameRateEnabled(autoFrameRate) }
    AutoFrameRateEffect(fps, autoFrameRate)

    BoxWithConstraints(
        modifier = modifier.background(Color.Black).clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        val aspect by engine.videoAspect.collectAsStateWithLifecycle()
        val videoSize by engine.videoSize.collectAsStateWithLifecycle()
        val zoom by engine.zoomMode.collectAsStateWithLifecycle()
        val surfaceGeneration by engine.surfaceGeneration.collectAsStateWithLifecycle()
        // letterbox overrides the engine's zoom with FIT, keeping the whole picture visible with
        // bars.
        val zoomedModifier = Modifier.videoZoom(if (letterbox) ZoomMode.FIT else zoom, aspect, videoSize, maxWidth, maxHeight)
        // key() recreates the surface view whenever the engine's surface generation changes.
        key(surfaceGeneration) {
            if (textureView) {
                AndroidView(
                    factory = { ctx ->
                        TextureView(ctx).apply {
                            // The Surface wrapping the current texture, released when the texture goes away.
                            var owned: Surface? = null
                            // Detaches before releasing so the engine is never left holding a
                            // released Surface; clearing owned makes a second call a no-op.
                            fun detachOwned() {
                                val s = owned
                                if (s != null) {
                                    engine.detachSurface(s)
                                    s.release()
                                }
                                owned = null
                            }
                            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                                    // A TextureView supplies only a SurfaceTexture, so a Surface
                                    // is wrapped here and owned by this view until the texture is
                                    // destroyed.
                                    val s = Surface(st)
                                    engine.setSurface(s)
                                    owned = s
                                }

                                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit

                                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                                    detachOwned()
                                    // Returning true lets the TextureView release the
                                    // SurfaceTexture itself once this callback returns.
                                    return true
                                }

                                override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                            }
                        }
                    },
                    modifier = zoomedModifier,
                    update = { it.keepScreenOn = keepAwake },
                )
            } else {
                AndroidView(
                    factory = { ctx ->
                        SurfaceView(ctx).apply {
                            holder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    // The holder owns this Surface, so unlike the TextureView path
                                    // it is only detached later, never released here.
                                    engine.setSurface(holder.surface)
                                }

                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    engine.detachSurface(holder.surface)
                                }
                            })
                        }
                    },
                    modifier = zoomedModifier,
                    update = { it.keepScreenOn = keepAwake },
                )
            }
        }
        // Caption overlay, shown only while the engine's subtitles are on.
        val subtitleOn by engine.subtitleOn.collectAsStateWithLifecycle()
        val cues by engine.cues.collectAsStateWithLifecycle()
        if (subtitleOn) {
            StyledSubtitleView(cues = cues, modifier = zoomedModifier)
        }
    }
}

/**
 * Renders [cues] in a media3 SubtitleView, applying the subtitle style
 * settings (color, background opacity, font, scale, position) when the
 * style switch is on; otherwise the embedded styles and DEFAULT apply.
 */
@Composable
private fun StyledSubtitleView(cues: List<Cue>, modifier: Modifier = Modifier) {
    // The collect defaults (style off, scale 1, no font, no custom opacity, default position)
    // apply until the settings flows first emit.
    val settings = koinInject<SettingsRepository>()
    val styleEnabled by settings.subtitleStyleEnabled.collectAsStateWithLifecycle(false)
    val scale by settings.subtitleScaleExo.collectAsStateWithLifecycle(1f)
    val fontFamily by settings.subtitleFont.collectAsStateWithLifecycle(null)
    val color by settings.subtitleColor.collectAsStateWithLifecycle("")
    val position by settings.subtitlePosition.collectAsStateWithLifecycle(SubtitleStyle.Position.DEFAULT)
    val bgOpacity by settings.subtitleBgOpacity.collectAsStateWithLifecycle(-1)
    // A field counts as customised only while the master switch is on.
    val customColor = styleEnabled && SubtitleStyle.hasColor(color)
    val customBackground = styleEnabled && SubtitleStyle.hasOpacity(bgOpacity)
    val customFont = styleEnabled && fontFamily != null
    val customPosition = if (styleEnabled) position else SubtitleStyle.Position.DEFAULT
    // Text size is a fraction of the view height; with the style on and scale 1.5 it becomes
    // 0.0533 × 1.5 ≈ 0.08, while with the style off scale is ignored.
    val fraction = 0.0533f * if (styleEnabled) scale else 1f
    AndroidView(
        factory = { SubtitleView(it) },
        modifier = modifier,
        update = { view ->
            val base = CaptionStyleCompat.DEFAULT
            if (customColor || customBackground || customFont) {
                // Embedded styles are turned off so per-cue colours in the stream cannot override
                // the chosen colour, background or font.
                view.setApplyEmbeddedStyles(false)
                // Window colour 0 is fully transparent, so only the text background and a black
                // outline surround the glyphs; fields left uncustomised fall back to DEFAULT's
                // values.
                view.setStyle(
                    CaptionStyleCompat(
                        if (customColor) SubtitleStyle.colorArgb(color) else base.foregroundColor,
                        if (customBackground) SubtitleStyle.backgroundArgb(bgOpacity) else base.backgroundColor,
                        0,
                        CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        android.graphics.Color.BLACK,
                        if (customFont) fontFamily?.asAndroidTypeface(view.context) else null,
                    ),
                )
            } else {
                // With no customised field the stream's own styling is honoured on top of DEFAULT.
                view.setApplyEmbeddedStyles(true)
                view.setStyle(base)
            }
            view.setFractionalTextSize(fraction)
            view.setCues(
                if (customPosition == SubtitleStyle.Position.DEFAULT) {
                    // Default position passes the list through untouched, so no cue is rebuilt.
                    cues
                } else {
                    cues.map { it.anchor(customPosition) }
                },
            )
        },
    )
}

// Bitmap cues are left as they are; text cues are moved to the chosen position.
private fun Cue.anchor(position: SubtitleStyle.Position): Cue =
    if (bitmap != null) {
        // Bitmap cues keep the placement the stream gave them.
        this
    } else {
        // buildUpon copies the cue; top positions anchor the cue's top edge at the line fraction,
        // others anchor its bottom edge, and the size is cleared so the box fits its text.
        buildUpon()
            .setLine(SubtitleStyle.lineFraction(position), Cue.LINE_TYPE_FRACTION)
            .setLineAnchor(if (position.isTop) Cue.ANCHOR_TYPE_START else Cue.ANCHOR_TYPE_END)
            .setPosition(SubtitleStyle.positionFraction(position))
            .setPositionAnchor(
                when {
                    // Left positions anchor the box's start edge at the position fraction, right
                    // ones its end edge, others its middle.
                    position.isLeft -> Cue.ANCHOR_TYPE_START
                    position.isRight -> Cue.ANCHOR_TYPE_END
                    else -> Cue.ANCHOR_TYPE_MIDDLE
                },
            )
            .setSize(Cue.DIMEN_UNSET)
            .setTextAlignment(
                when {
                    // Text alignment follows the same side as the anchor, so left-placed cues are
                    // left-aligned and right-placed cues right-aligned.
                    position.isLeft -> Layout.Alignment.ALIGN_NORMAL
                    position.isRight -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_CENTER
                },
            )
            .build()
    }
