package tv.own.owntv.features.customize

/** A move destination with its display name and item count. */
data class MoveTarget(
    val id: String,
    val name: String,
    val count: Int,
)
