package tv.own.owntv.features.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.database.dao.CustomCategoryCount
import tv.own.owntv.features.customize.MoveTarget

/**
 * Move-to-group targets with each custom category's count (0 when it has none). A renamed label
 * from the customizations wins over the category's own name.
 */
internal fun SectionCustomizations.moveTargets(counts: Flow<List<CustomCategoryCount>>): Flow<List<MoveTarget>> =
    counts.map { list ->
        customCategories.map { c ->
            MoveTarget(c.id, categoryNames[c.id] ?: c.name, list.firstOrNull { it.contextKey == c.id }?.count ?: 0)
        }
    }
