package tv.own.owntv.player

/**
 * What is playing, for the HUD and the engine pins. [pinKey] is the item's engine-pin key
 * (`sourceId:MEDIA_TYPE:ref`), null when the item can't be pinned.
 */
data class MediaMeta(
    val title: String? = null,
    val subtitle: String? = null,
    val logoUrl: String? = null,
    val pinKey: String? = null,
)

/** The line under the title, when there is one. */
@androidx.compose.runtime.Composable
internal fun localizedSubtitle(meta: MediaMeta): String? = meta.subtitle?.takeIf { it.isNotBlank() }
