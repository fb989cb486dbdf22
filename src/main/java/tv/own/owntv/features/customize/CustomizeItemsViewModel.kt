/*
 * Backs the item list of one category on the Customize screen. Opening a category sets catInfo;
 * together with the active profile and its sources, it drives the customizations, the manual-order
 * flag and the paged items, which are then filtered by the visibility choice. Move targets list
 * the other custom categories with their counts. Every edit goes through onCategory, which
 * launches on the view-model scope and reads the category and profile at that moment, so an edit
 * made while no category is open does nothing. A span starts with begin, which stores the anchor
 * and a snapshot of the rows; a later pick on another row then hides, moves or renames the keys
 * between.
 */
package tv.own.owntv.features.customize

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.cachedIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.backup.UserDataWriter
import tv.own.owntv.core.customize.BulkRenameSession
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.CustomizeKeys
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.SpanSelector
import tv.own.owntv.core.customize.moveBlock
import tv.own.owntv.core.database.dao.ChannelDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.MovieDao
import tv.own.owntv.core.database.dao.SeriesDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.ChannelEntity
import tv.own.owntv.core.database.entity.ContentOrderEntity
import tv.own.owntv.core.database.entity.CustomCategoryMemberEntity
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository

/**
 * The items page of one category on the Customize screen: its items with the profile's renames and
 * hidden flags, their manual order (moves one by one and by spans), moves and copies to custom
 * categories, and the bulk rename.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CustomizeItemsViewModel(
    val settings: SettingsRepository,
    val sourceDao: SourceDao,
    val channelDao: ChannelDao,
    val movieDao: MovieDao,
    val seriesDao: SeriesDao,
    val contentOrderDao: ContentOrderDao,
    val customCategoryDao: CustomCategoryDao,
    val customize: CustomizationStore,
    val userDataWriter: UserDataWriter,
) : ViewModel() {
    /**
     * The active profile id and its playlists; an id of -1 is the placeholder ctx holds before the
     * first real value.
     */
    data class Ctx(val profileId: Long, val sources: List<SourceEntity>)

    /** A provider category ([categoryId]) or a custom one (no id), keyed by [contextKey]. */
    data class CatInfo(val categoryId: Long?, val contextKey: String, val mediaType: MediaType, val sourceIds: List<Long>) {
        /**
         * A custom category has no provider id; its contextKey is the key used for it in the
         * custom-category tables, as moveTo and moveTargets use it.
         */
        val isCustom: Boolean get() = categoryId == null
    }

    /**
     * Shared eagerly with a -1 placeholder until the profile loads, which is why onCategory and
     * bulk fall back to reading the active profile id directly.
     */
    private val ctx: StateFlow<Ctx> = CustomizeCtxMap(activeProfileSources(settings, sourceDao))
        .stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1L, emptyList()))

    private val _catInfo = MutableStateFlow<CatInfo?>(null)
    val catInfo: StateFlow<CatInfo?> = _catInfo

    private val _visibilityFilter = MutableStateFlow(CustomizeVisibilityFilter.ALL)
    val visibilityFilter: StateFlow<CustomizeVisibilityFilter> = _visibilityFilter

    /**
     * Span state: the anchor is the row where the span began, the end is set only by a move span's
     * second press, and the selected keys are what the list highlights; cancelRange clears all
     * four together.
     */
    private val _rangeAnchorKey = MutableStateFlow<String?>(null)
    val rangeAnchorKey: StateFlow<String?> = _rangeAnchorKey
    private val _rangeEndKey = MutableStateFlow<String?>(null)
    val rangeEndKey: StateFlow<String?> = _rangeEndKey
    private val _rangeMode = MutableStateFlow<SpanSelector.Mode?>(null)
    val rangeMode: StateFlow<SpanSelector.Mode?> = _rangeMode
    private val _rangeSelectedKeys = MutableStateFlow<Set<String>>(emptySet())
    val rangeSelectedKeys: StateFlow<Set<String>> = _rangeSelectedKeys

    /** The category's items in their current order, read when a span starts. */
    private var spanRows: List<CustomizeItemRow> = emptyList()

    /**
     * Recomputed when the profile or the category changes; transformLatest drops a lookup still
     * running when a newer input arrives. It starts empty, so rows mapped before the first value
     * show no renames or hidden flags.
     */
    private val custom: StateFlow<SectionCustomizations> = combine(ctx, catInfo) { c, i -> customizeForItems(c, i) }
        .transformLatest<Any?, Any?> { CustomizeSectionFlatMap(this@CustomizeItemsViewModel).invoke(this, it) }
        .map { it as SectionCustomizations }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SectionCustomizations())

    /**
     * Whether the context has a manual order; it feeds items, so a change in the flag reloads the
     * list.
     */
    private val ordered: Flow<Boolean> = combine(ctx, catInfo) { c, i -> hasOrder(c, i) }
        .transformLatest { emitOrderFlags(this@CustomizeItemsViewModel, it) }

    /**
     * Saves a finished bulk rename against whichever category is open at that moment; with no
     * category or no profile, the names are not saved.
     */
    val bulk = BulkRenameSession(viewModelScope) { names ->
        val ci = _catInfo.value
        // Falls back to the stored active profile while ctx still holds its -1 placeholder.
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: settings.activeProfileId.first()
        if (ci != null && pid >= 0) customize.renameItems(pid, ci.mediaType, names)
    }

    /**
     * Rebuilds the paged list when the category, the order flag or the customizations change. The
     * visibility filter is applied afterwards to the latest paging data, so switching it does not
     * re-run the upstream lookup. cachedIn keeps loaded pages for the view model's life.
     */
    @Suppress("UNCHECKED_CAST")
    val items: Flow<PagingData<CustomizeItemRow>> =
        combine(catInfo.filterNotNull(), ordered, custom, AllItemsCombineFunction())
            .transformLatest<Any?, Any?> { CustomizeItemsFlatMap(this@CustomizeItemsViewModel).invoke(this, it) }
            .map { it as PagingData<CustomizeItemRow> }
            .combine(visibilityFilter) { data, f -> data.filterItems(f) }
            .cachedIn(viewModelScope)

    /**
     * Only other custom categories are targets; the open one is removed by matching its
     * contextKey.
     */
    val moveTargets: StateFlow<List<MoveTarget>> = combine(ctx, catInfo, custom) { c, i, s -> combineMoveTargets(c, i, s) }
        .flatMapLatest { (c, info, cust) ->
            val targets = cust.customCategories.map { it.id }.filter { it != info?.contextKey }
            // With no profile, no open category or no other custom category, the result is an
            // empty list and no query runs.
            if (c.profileId < 0 || info == null || targets.isEmpty()) {
                flowOf(emptyList())
            } else {
                // An empty source list is passed as the single id -1, so the count query always
                // receives at least one source id.
                MoveTargetsFlow(
                    customCategoryDao.observeCountsByContexts(c.profileId, info.mediaType, targets, info.sourceIds.ifEmpty { listOf(-1L) }),
                    targets,
                    cust,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun open(info: CatInfo) { _catInfo.value = info }

    /**
     * Clears the span and the bulk session before dropping the category, so no span keys or
     * pending renames carry over to the next category opened.
     */
    fun close() {
        cancelRange()
        bulk.close()
        _catInfo.value = null
    }

    fun setVisibilityFilter(filter: CustomizeVisibilityFilter) { _visibilityFilter.value = filter }

    /**
     * The items of [categoryId] (of the custom category when [ci] is one), in the profile's manual
     * order where the context has one ([ordered]) and in the provider's order after it.
     */
    fun pagingSource(categoryId: Long?, ci: CatInfo, @Suppress("UNUSED_PARAMETER") ordered: Boolean): PagingSource<Int, *> {
        // Read at call time, so it may still be the -1 placeholder if ctx has not loaded yet.
        val pid = ctx.value.profileId
        // A null id selects the custom-category queries, keyed by contextKey and the source ids;
        // otherwise the provider category's own query runs, with contextKey for the profile's
        // order.
        return if (categoryId == null) {
            when (ci.mediaType) {
                MediaType.LIVE -> channelDao.pagingCustom(pid, ci.contextKey, ci.sourceIds, "", false)
                MediaType.MOVIE -> movieDao.pagingCustom(pid, ci.contextKey, ci.sourceIds, "")
                else -> seriesDao.pagingCustom(pid, ci.contextKey, ci.sourceIds, "")
            }
        } else {
            when (ci.mediaType) {
                MediaType.LIVE -> channelDao.pagingCategory(categoryId, pid, ci.contextKey, "", false)
                MediaType.MOVIE -> movieDao.pagingByCategory(categoryId, pid, ci.contextKey, "", false)
                else -> seriesDao.pagingByCategory(categoryId, pid, ci.contextKey, "", false)
            }
        }
    }

    /** The row of a channel, movie or series with the renames and hidden flags of [cust]. */
    fun mapToRow(entity: Any, type: MediaType, cust: SectionCustomizations): CustomizeItemRow {
        // Only the three entity types are handled; any other value throws, naming the type and the
        // value.
        val (key, id, name) = when (entity) {
            is ChannelEntity -> Triple(CustomizeKeys.channel(entity), entity.id, entity.name)
            is MovieEntity -> Triple(CustomizeKeys.movie(entity), entity.id, entity.name)
            is SeriesEntity -> Triple(CustomizeKeys.series(entity), entity.id, entity.name)
            else -> error("no customize row for $type $entity")
        }
        val renamed = cust.itemNames[key]
        // The fourth value is the rename or else the original name, the fifth whether the key is
        // hidden, and the sixth whether a rename exists.
        return CustomizeItemRow(key, id, name, renamed ?: name, key in cust.hiddenItems, renamed != null)
    }

    /**
     * A null name, or one that equals the original after trimming, is passed as null for this key
     * instead of being stored as a rename.
     */
    fun renameItem(row: CustomizeItemRow, name: String?) = onCategory { pid, ci ->
        customize.renameItems(pid, ci.mediaType, mapOf(row.key to name?.trim()?.takeIf { it != row.originalName }))
    }

    fun setItemHidden(row: CustomizeItemRow, hidden: Boolean) = onCategory { pid, ci ->
        customize.setItemHidden(pid, ci.mediaType, row.key, hidden, row.originalName)
    }

    fun move(row: CustomizeItemRow, up: Boolean) = reorder(row.key, row.key, if (up) MoveKind.UP else MoveKind.DOWN)

    fun moveToEdge(row: CustomizeItemRow, top: Boolean) = reorder(row.key, row.key, if (top) MoveKind.TOP else MoveKind.BOTTOM)

    /** In a move span: the first press picks the span's end at [row], each later one moves the span. */
    fun moveRange(row: CustomizeItemRow, kind: MoveKind) {
        // Without an open span, the press does nothing.
        val anchor = _rangeAnchorKey.value ?: return
        val end = _rangeEndKey.value
        // First press after beginMoveRange: fixes the end and highlights the keys from the anchor
        // to this row in snapshot order. If a key is not in the snapshot, only the anchor stays
        // selected.
        if (end == null) {
            _rangeEndKey.value = row.key
            _rangeSelectedKeys.value = keysInRange(row)?.toSet() ?: setOf(anchor)
        } else {
            // Later presses move the whole block between anchor and end; the span stays open, so
            // the block can be moved again.
            reorder(anchor, end, kind)
        }
    }

    /** Adds [row] to the custom category [targetId] (last); unless [keepInOrigin], takes it out of this one. */
    fun moveTo(row: CustomizeItemRow, targetId: String, keepInOrigin: Boolean) = onCategory { pid, ci ->
        val position = customCategoryDao.stableItemKeys(pid, targetId).size
        // Appended last: the position is the count of keys the target already holds, e.g. 4
        // members gives position 4.
        customCategoryDao.upsertMembers(listOf(CustomCategoryMemberEntity(profileId = pid, mediaType = ci.mediaType, contextKey = targetId, itemId = row.itemId, position = position)))
        if (!keepInOrigin) {
            // A custom origin loses its membership row; for a provider category the item is
            // instead recorded as moved from this context.
            if (ci.isCustom) {
                customCategoryDao.removeMembers(pid, ci.contextKey, ci.mediaType, listOf(row.itemId))
            } else {
                customize.setMovedFrom(pid, ci.mediaType, row.key, ci.contextKey)
            }
        }
    }

    /**
     * Only custom categories have memberships to remove; on a provider category the call writes
     * nothing.
     */
    fun removeFromCategory(row: CustomizeItemRow) = onCategory { pid, ci ->
        if (ci.isCustom) customCategoryDao.removeMembers(pid, ci.contextKey, ci.mediaType, listOf(row.itemId))
    }

    fun createCustomCategory(name: String) = onCategory { pid, ci -> customize.createCustomCategory(pid, ci.mediaType, name) }

    fun beginRange(row: CustomizeItemRow) = begin(row, SpanSelector.Mode.HIDE)

    fun beginMoveRange(row: CustomizeItemRow) = begin(row, SpanSelector.Mode.MOVE)

    fun beginRenameRange(row: CustomizeItemRow) = begin(row, SpanSelector.Mode.RENAME)

    fun cancelRange() {
        _rangeAnchorKey.value = null
        _rangeEndKey.value = null
        _rangeMode.value = null
        _rangeSelectedKeys.value = emptySet()
    }

    /** The keys from the span's first row to [end]; null when no span is open or a row is unknown. */
    fun keysInRange(end: CustomizeItemRow): List<String>? {
        val anchor = _rangeAnchorKey.value ?: return null
        return SpanSelector.span(spanRows.map { it.key }, anchor, end.key)
    }

    /** Hides ([hide]) or shows every item of the span ending at [end]. */
    fun applyRange(end: CustomizeItemRow, hide: Boolean) {
        // Keys and original names are read from the snapshot before cancelRange clears the span.
        // Hiding stores each key with its original name, and showing removes the keys.
        val keys = keysInRange(end)?.toSet()
        val names = spanRows.associate { it.key to it.originalName }
        cancelRange()
        if (keys == null) return
        onCategory { pid, ci ->
            customize.edit(pid, ci.mediaType) { c ->
                c.copy(hiddenItems = if (hide) c.hiddenItems + keys.associateWith { names[it].orEmpty() } else c.hiddenItems - keys)
            }
        }
    }

    /**
     * Hands the span ending at [end] to the bulk rename and returns its first key; null when no
     * span is known, and [end] is then renamed alone.
     */
    fun finishRenameRange(end: CustomizeItemRow): String? {
        // Anchor and keys are captured before cancelRange; the bulk session then gets the span's
        // rows in snapshot order, each with its original name.
        val anchor = _rangeAnchorKey.value
        val keys = keysInRange(end)?.toSet()
        cancelRange()
        if (anchor == null || keys == null) return null
        bulk.start(spanRows.filter { it.key in keys }.map { it.key to it.originalName })
        return anchor
    }

    fun bulkRenameAll(autoCleanup: Boolean) = onCategory { pid, ci -> bulkRenameAll(this, ci, pid, autoCleanup) }

    /**
     * Takes a fresh snapshot of every row, so keysInRange resolves keys against the order at the
     * moment the span starts, not against the paged list. The anchor is set last, after the mode
     * and the selection.
     */
    private fun begin(row: CustomizeItemRow, mode: SpanSelector.Mode) = onCategory { pid, ci ->
        spanRows = snapshot(pid, ci)
        _rangeMode.value = mode
        _rangeEndKey.value = null
        _rangeSelectedKeys.value = setOf(row.key)
        _rangeAnchorKey.value = row.key
    }

    /** Moves the block of rows from [fromKey] to [toKey] and stores the category's new order. */
    private fun reorder(fromKey: String, toKey: String, kind: MoveKind) = onCategory { pid, ci ->
        val rows = snapshot(pid, ci)
        // Example: for rows A B C D E, with fromKey D and toKey B, the indexes are 3 and 1, so the
        // block is 1..3 whichever end was picked first. A key not found gives -1.
        val a = rows.indexOfFirst { it.key == fromKey }
        val b = rows.indexOfFirst { it.key == toKey }
        // When moveBlock returns null, the call stops here and writes nothing.
        val moved = moveBlock(rows, minOf(a, b), maxOf(a, b), kind) ?: return@onCategory
        val ids = moved.map { it.itemId }
        // The whole new order is written: for custom categories as member positions 0 to n-1, for
        // provider categories by replacing the context's order rows.
        if (ci.isCustom) {
            customCategoryDao.upsertMembers(ids.mapIndexed { i, id -> CustomCategoryMemberEntity(profileId = pid, mediaType = ci.mediaType, contextKey = ci.contextKey, itemId = id, position = i) })
        } else {
            contentOrderDao.replaceContext(pid, ci.mediaType, ci.contextKey, ids.mapIndexed { i, id -> ContentOrderEntity(pid, ci.mediaType, ci.contextKey, id, i) })
        }
    }

    /** Every item of the category, in its current order. */
    private suspend fun snapshot(pid: Long, ci: CatInfo): List<CustomizeItemRow> {
        // No limit, so every row of the category is read into memory.
        val all = Int.MAX_VALUE
        val items: List<Any> = if (ci.categoryId == null) {
            when (ci.mediaType) {
                MediaType.LIVE -> customCategoryDao.snapshotChannels(pid, ci.contextKey, ci.sourceIds, all)
                MediaType.MOVIE -> customCategoryDao.snapshotMovies(pid, ci.contextKey, ci.sourceIds, all)
                else -> customCategoryDao.snapshotSeries(pid, ci.contextKey, ci.sourceIds, all)
            }
        } else {
            when (ci.mediaType) {
                MediaType.LIVE -> channelDao.snapshotByCategoryManual(ci.categoryId, pid, ci.contextKey, all)
                MediaType.MOVIE -> movieDao.snapshotByCategoryManual(ci.categoryId, pid, ci.contextKey, all)
                else -> seriesDao.snapshotByCategoryManual(ci.categoryId, pid, ci.contextKey, all)
            }
        }
        // Rows take the customizations current at that moment, so a snapshot's renames and hidden
        // flags match what the list shows.
        return items.map { mapToRow(it, ci.mediaType, custom.value) }
    }

    /**
     * Each edit returns the launched Job; the category and profile are read when the coroutine
     * starts, not when the edit was asked for.
     */
    private fun onCategory(block: suspend (Long, CatInfo) -> Unit) = viewModelScope.launch {
        val ci = _catInfo.value ?: return@launch
        // Skips the block when even the stored active profile id is negative.
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: settings.activeProfileId.first()
        if (pid >= 0) block(pid, ci)
    }
}
