package tv.own.owntv.core.parser

/** The optional detail fields of an XMLTV programme; [NONE] when it carries none. */
data class EpgDetails(
    val categories: String?,
    val year: Int?,
    val rating: String?,
    val lengthMin: Int?,
    val episode: String?,
) {
    companion object {
        val NONE = EpgDetails(null, null, null, null, null)
    }
}
