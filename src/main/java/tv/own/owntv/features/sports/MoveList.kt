package tv.own.owntv.features.sports

/**
 * A "move this item" mode over a list of [keys], with [names] as their labels.
 * [commit] receives the reordered keys.
 */
internal class MoveList(
    val title: String,
    val keys: List<String>,
    val names: List<String>,
    val start: Int,
    val commit: (List<String>) -> Unit,
)
