package tv.own.owntv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The "Stage" semantic colour set — the role-based tokens components read,
 * so dark and light are two palettes of one language. This set owns the
 * neutrals: ink is white on the dark stage and near-black on the white stage.
 */
data class StagePalette private constructor(
    /** True on the white stage. */
    val isLight: Boolean,

    // Ink ramp.
    val text: Color,
    val muted: Color,
    val dim: Color,
    /** Muted-style ink for text sitting on a menu item's highlight. */
    val itemText: Color,
    /** Muted menu-item ink. */
    val menuItemText: Color,
    /** Pill-tab label ink. */
    val tagText: Color,
    val ink: Color,

    // Stage surfaces.
    val page: Color,
    val glassTint: Color,
    /** Unfocused "off" surface. */
    val glassOff: Color,

    // Health / tone.
    val ok: Color,
    val warn: Color,
    val danger: Color,

    // Per-surface ink highlights.
    val body: Color,
    val navText: Color,
    val fxText: Color,
    val fxLine: Color,

    // Modal / scrim treatment.
    val scrim: Color,
    val wash: Color,
    val shadowTint: Color,
    val shadowScale: Float,

    // Control surfaces: the segmented bar's "on" segment and the toggle
    // knob's "off" fill.
    val segmentOn: Color,
    val knobOff: Color,

    // Keycap faces for embedded picker keyboards.
    val keycap: Color,

    // Error/warning chips on small panels.
    val chipWarnText: Color,
    val chipWarnFill: Color,
) {
    /** Neutral control fill — a whisper of ink over the stage. */
    val controlFill: Color get() = ink.copy(alpha = 0.06f)

    /** Shadow colour: the shadow tint at [alpha] scaled by [shadowScale]. */
    fun shadow(alpha: Float): Color = shadowTint.copy(alpha = shadowScale * alpha)

    /**
     * The constructor has no defaults, so every new token needs a value in both Dark and Light.
     * Some values are derived from the active stage. controlFill is white at 6% on Dark and
     * near-black ink at 6% on Light. shadow multiplies the caller's alpha by shadowScale:
     * shadow(0.5f) gives black at 0.5 on Dark, but shadowTint at 0.18 on Light (0.36 × 0.5). So
     * Light shadows stay fainter for the same request. Light's segmentOn, knobOff and keycap are
     * opaque white, while Dark uses translucent white for segmentOn and keycap. This lets them sit
     * over the dark stage.
     */
    companion object {
        /** Dark stage. */
        val Dark = StagePalette(
            isLight = false,
            text = Color(0xFFF1F5F3),
            muted = Color(0xFFA7B3AE),
            dim = Color(0xFF6D7A75),
            itemText = Color(0xFFD5DFDB),
            menuItemText = Color(0xFFDBE4E0),
            tagText = Color(0xFFC8D3CE),
            ink = Color.White,
            page = Color(0xFF05080A),
            glassTint = Color(0xFF121A1E),
            glassOff = Color(0xFF121A1C),
            ok = Color(0xFF7BE3A4),
            warn = Color(0xFFFFB86B),
            danger = Color(0xFFFF8A7A),
            body = Color(0xFFC9D3CF),
            navText = Color(0xFFC4CFCA),
            fxText = Color.White,
            fxLine = Color(0xFFD9E6E1),
            scrim = Color(2, 5, 6).copy(alpha = 0.55f),
            wash = Color(0xFF05080A),
            shadowTint = Color.Black,
            shadowScale = 1f,
            segmentOn = Color.White.copy(alpha = 0.13f),
            knobOff = Color(0xFFCFD8D4),
            keycap = Color.White.copy(alpha = 0.08f),
            chipWarnText = Color(0xFFFFD27A),
            chipWarnFill = Color(0xFFFFC850).copy(alpha = 0.14f),
        )

        /** White stage — ink carries the hierarchy. */
        val Light = StagePalette(
            isLight = true,
            text = Color(0xFF0F1A16),
            muted = Color(0xFF4C5A54),
            dim = Color(0xFF77847F),
            itemText = Color(0xFF1C2824),
            menuItemText = Color(0xFF1C2824),
            tagText = Color(0xFF3D4B45),
            ink = Color(0xFF0C1814),
            page = Color(0xFFF4F7F5),
            glassTint = Color(0xFFFFFFFF),
            glassOff = Color(0xFFFFFFFF),
            ok = Color(0xFF2B8A3E),
            warn = Color(0xFF9A5A08),
            danger = Color(0xFFD23B2E),
            body = Color(0xFF2D3A35),
            navText = Color(0xFF55635D),
            fxText = Color(0xFF0F1A16),
            fxLine = Color(0xFF2D3A35),
            scrim = Color(20, 32, 28).copy(alpha = 0.3f),
            wash = Color(244, 247, 245),
            shadowTint = Color(20, 40, 32),
            shadowScale = 0.36f,
            segmentOn = Color.White,
            knobOff = Color.White,
            keycap = Color.White,
            chipWarnText = Color(0xFF9A5A08),
            chipWarnFill = Color(0xFFB8640A).copy(alpha = 0.12f),
        )
    }
}
