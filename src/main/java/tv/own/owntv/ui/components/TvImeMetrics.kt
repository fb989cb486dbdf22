package tv.own.owntv.ui.components

data class TvImeMetrics(
    val displayHeightPx: Int = 0,
    val visible: Boolean = false,
    val keyboardTopPx: Int = displayHeightPx,
    val obscuredBottomPx: Int = 0,
    val source: Source = Source.NONE,
) {
    enum class Source {
        NONE,
        IME_INSET,
        VISIBLE_FRAME,
        ESTIMATE,
    }
}
