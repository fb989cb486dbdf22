package tv.own.owntv.core.metadata

/** URLs of the metadata service's images: its image base, a size ("w300", "w780") and the image path. */
object MetadataImages {
    /** Where the metadata service serves its images. */
    @Volatile
    var base: String = "https://metadata.example/t/p/"

    fun backdrop(path: String?, size: String = "w780"): String? =
        path?.takeIf { it.isNotBlank() }?.let { base + size + it }
}
