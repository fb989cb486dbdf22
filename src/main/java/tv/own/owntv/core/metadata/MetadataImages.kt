package tv.own.owntv.core.metadata

/** URLs of the metadata service's images: its image base, a size ("w300", "w780") and the image path. */
object MetadataImages {
    /** Where the metadata service serves its images. */
    @Volatile
    var base: String = "https://metadata.example/t/p/"

    fun poster(path: String?, size: String = "w500"): String? = url(path, size)

    fun backdrop(path: String?, size: String = "w780"): String? = url(path, size)

    fun logo(path: String?, size: String = "w500"): String? = url(path, size)

    fun profile(path: String?, size: String = "w185"): String? = url(path, size)

    private fun url(path: String?, size: String): String? =
        path?.takeIf { it.isNotBlank() }?.let { base + size + it }
}
