package tv.own.owntv.core.customize

import tv.own.owntv.core.database.entity.CategoryEntity

enum class MoveKind { UP, DOWN, TOP, BOTTOM }

/** [rows] with the block [from]..[to] moved one step or to an end; null when it is already at that edge. */
fun <T> moveBlock(rows: List<T>, from: Int, to: Int, kind: MoveKind): List<T>? {
    if (from < 0 || to >= rows.size || from > to) return null
    val block = rows.subList(from, to + 1)
    val rest = rows.subList(0, from) + rows.subList(to + 1, rows.size)
    val at = when (kind) {
        MoveKind.UP -> if (from == 0) return null else from - 1
        MoveKind.DOWN -> if (to == rows.lastIndex) return null else from + 1
        MoveKind.TOP -> if (from == 0) return null else 0
        MoveKind.BOTTOM -> if (to == rows.lastIndex) return null else rest.size
    }
    return rest.subList(0, at) + block + rest.subList(at, rest.size)
}

/**
 * The rail of [categories] and [customs]: hidden ones dropped, renames applied, the user's order
 * first, then the rest (custom ones first, then provider ones, alphabetical when [alphaRest]).
 */
fun applyCustomizationsWithCustoms(
    categories: List<CategoryEntity>,
    c: SectionCustomizations,
    customs: List<SectionCustomizations.CustomCategory>,
    alphaRest: Boolean = false,
): List<CustomizedCategory> {
    val rows = customs.map { CustomizedCategory(it.id, c.categoryNames[it.id] ?: it.name, customId = it.id) } +
        categories.map { cat ->
            val key = CustomizeKeys.category(cat)
            CustomizedCategory(key, c.categoryNames[key] ?: cat.name, categoryId = cat.id)
        }
    val order = c.categoryOrder.withIndex().associate { (i, k) -> k to i }
    val (ranked, rest) = rows.filter { it.key !in c.hiddenCategories }.partition { it.key in order }
    return ranked.sortedBy { order.getValue(it.key) } +
        if (alphaRest) rest.sortedBy { it.displayName.lowercase() } else rest
}
