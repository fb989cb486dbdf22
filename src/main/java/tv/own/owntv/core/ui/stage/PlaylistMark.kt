package tv.own.owntv.core.ui.stage

import androidx.compose.ui.graphics.Color

/** The small badge that tells which playlist an item comes from: the playlist's initials on its colour. */
data class PlaylistMark(val label: String, val color: Color) {
    companion object {
        private val PALETTE = listOf(
            Color(0xFF3D7EFF), Color(0xFFE0533D), Color(0xFF2FA86B), Color(0xFFB25FE0),
            Color(0xFFE0A030), Color(0xFF2BB3C0), Color(0xFFD6487F), Color(0xFF7A8A99),
        )

        /** [index] is the playlist's position in the profile, so each playlist keeps its colour. */
        fun of(name: String, index: Int): PlaylistMark {
            val words = name.trim().split(Regex("\\s+")).filter { w -> w.any { it.isLetterOrDigit() } }
            val label = when {
                words.isEmpty() -> "${index + 1}"
                words.size == 1 -> words[0].filter { it.isLetterOrDigit() }.take(2)
                else -> words.take(2).map { w -> w.first { it.isLetterOrDigit() } }.joinToString("")
            }.uppercase()
            return PlaylistMark(label, PALETTE[index.mod(PALETTE.size)])
        }
    }
}
