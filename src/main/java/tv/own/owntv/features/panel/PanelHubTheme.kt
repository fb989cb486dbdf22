/*
 * Recolours a CSS string to follow this palette of six ARGB colours. adapt scans the source for
 * hex colour literals and swaps those that read as green for theme colours. It then appends a
 * block of CSS variables and selector rules built from the same colours. blend mixes two colours
 * per channel, and hex prints a colour as six RGB digits. Default is the palette used when no
 * other is given.
 */
package tv.own.owntv.features.panel

data class PanelHubTheme(
    val accent: Int,
    val onAccent: Int,
    val background: Int,
    val surface: Int,
    val text: Int,
    val muted: Int
) {
    /**
     * Masks off the alpha byte so only RGB is printed, zero-padded to six digits; for example
     * 0xFF4ED8C4 becomes "#4ed8c4".
     */
    private fun hex(value: Int) = "#%06x".format(0x00FFFFFF and value)

    /**
     * Interpolates each RGB channel linearly from a (amount 0) to b (amount 1), truncating toward
     * zero, and always returns an opaque colour whatever the inputs' alpha.
     */
    private fun blend(a: Int, b: Int, amount: Float): Int {
        fun channel(shift: Int): Int {
            val from = (a shr shift) and 0xff
            val to = (b shr shift) and 0xff
            // Example: from 0x10, to 0x4E, amount 0.28 gives 16*0.72 + 78*0.28 = 33.36, which
            // truncates to 33.
            return (from * (1f - amount) + to * amount).toInt()
        }
        return (0xff shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    fun adapt(source: String): String {
        // The 8-digit form is tried before 6 and 3, and the trailing \b rejects a run that
        // continues into more word characters, so "#abcd" is left untouched.
        val recoloured = Regex("""#[0-9a-fA-F]{8}\b|#[0-9a-fA-F]{6}\b|#[0-9a-fA-F]{3}\b""").replace(source) { match ->
            val raw = match.value.drop(1)
            // A 3-digit literal has each digit doubled ("abc" becomes "aabbcc"); an 8-digit one
            // uses its first six digits as RGB, and its last two are re-appended unchanged at the
            // end.
            val value = (if (raw.length == 3) raw.map { "$it$it" }.joinToString("") else raw.take(6)).toInt(16)
            val r = (value shr 16) and 0xff
            val g = (value shr 8) and 0xff
            val b = value and 0xff
            // Green test: g must exceed r by more than 12% and reach at least 95% of b; for
            // #20a060 (32,160,96), 160 > 35.84 and 160 >= 91.2, so it is recoloured.
            val green = g > r * 1.12 && g >= b * 0.95
            if (!green) match.value else {
                val brightness = maxOf(r, g, b)
                // Dark greens (max channel below 135) become surface tinted toward accent by under
                // 15%. Greens with every channel above 150 become text, and the rest become
                // accent; #20a060 has max 160 and min 32, so it maps to accent.
                val mapped = if (brightness < 135) blend(surface, accent, brightness / 255f * 0.28f)
                             else if (minOf(r, g, b) > 150) text else accent
                hex(mapped) + if (raw.length == 8) raw.takeLast(2) else ""
            }
        }
        // Appended after the recoloured source so these rules come later in the cascade. --line
        // and --line2 are surface blended 28% and 40% toward accent.
        return recoloured + """
            :root{--bg:${hex(background)};--panel:${hex(surface)};--line:${hex(blend(surface, accent, 0.28f))};--line2:${hex(blend(surface, accent, 0.40f))};--text:${hex(text)};--muted:${hex(muted)};--muted2:${hex(muted)};--accent:${hex(accent)};--accentWarm:${hex(accent)};--focus:${hex(accent)};--card:${hex(surface)};--card2:${hex(surface)}}
            body.own-sports,body.own-streams{background:var(--bg);color:var(--text)}
            .own-sports #hero,.own-sports .card,.own-sports .sheet,.own-sports .feature-board,.own-sports .league-picker,.own-sports #table-content,.own-streams .side,.own-streams .top,.own-streams .source,.own-streams .episode,.own-streams .season,.own-streams .search input,.own-streams .tabs,.own-streams .back,.own-streams .page{background:var(--panel);color:var(--text);border-color:var(--line)}
            .own-sports button,.own-sports select,.own-sports input{background:var(--panel);color:var(--text);border-color:var(--line)}
            .own-sports button.active,.own-sports .primary,.own-streams .side .tab.active,.own-streams .side .continueNav.active,.own-streams .side .cats .cat.active{background:${hex(blend(surface, accent, 0.18f))};color:var(--text);border-color:var(--accent)}
            .own-sports button:focus,.own-sports .card:focus,.own-streams .side .cat:focus,.own-streams .side .tab:focus,.own-streams .side .continueNav:focus{background:var(--accent)!important;color:${hex(onAccent)}!important;outline-color:var(--accent);border-color:var(--accent)}
            .own-streams .brand i,.own-streams .cat.active:before,.own-streams .resumeAction,.own-streams .quickPlay{background:var(--accent);color:${hex(onAccent)}}
            .own-streams .meta,.own-streams .desc,.own-streams .count,.own-streams .name,.own-streams .source small,.own-sports .league,.own-sports .date,.own-sports .updated{color:var(--muted)}
            .own-sports #own-region{display:flex;gap:8px;margin:10px 0}
        """.trimIndent()
    }

    companion object {
        val Default = PanelHubTheme(
            accent = 0xFF4ED8C4.toInt(),
            onAccent = 0xFF08251C.toInt(),
            background = 0xFF07110F.toInt(),
            surface = 0xFF10231C.toInt(),
            text = 0xFFEDF7F4.toInt(),
            muted = 0xFFA0B9B0.toInt()
        )
    }
}
