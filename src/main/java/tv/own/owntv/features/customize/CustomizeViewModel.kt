package tv.own.owntv.features.customize

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.customize.MoveKind
import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.core.customize.moveBlock
import tv.own.owntv.core.database.dao.CategoryDao
import tv.own.owntv.core.database.dao.ContentOrderDao
import tv.own.owntv.core.database.dao.CustomCategoryDao
import tv.own.owntv.core.database.dao.ProfileDao
import tv.own.owntv.core.database.dao.SourceDao
import tv.own.owntv.core.database.entity.SourceEntity
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.repository.activeProfileSources
import tv.own.owntv.core.settings.SettingsRepository
import tv.own.owntv.core.util.Pin

/**
 * The Customize screen of one section (live, movies or series) for the active profile: its
 * categories with the profile's renames, hidden flags and order, custom categories, the sort, the
 * hide-new-categories default and the customize PIN.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CustomizeViewModel(
    val settings: SettingsRepository,
    val sourceDao: SourceDao,
    val categoryDao: CategoryDao,
    val profileDao: ProfileDao,
    val customCategoryDao: CustomCategoryDao,
    val contentOrderDao: ContentOrderDao,
    val customize: CustomizationStore,
) : ViewModel() {
    /** The active profile (-1 when none) and its sources. */
    data class Ctx(val profileId: Long, val sources: List<SourceEntity>) {
        fun sourceIdsFor(type: MediaType): List<Long> = sources.filter {
            when (type) {
                MediaType.LIVE -> it.syncLive
                MediaType.MOVIE -> it.syncMovies
                else -> it.syncSeries
            }
        }.map { it.id }
    }

    /** [locked] until the PIN whose hash is [pin] is entered; a profile without a PIN is never locked. */
    data class PinLock(val locked: Boolean, val pin: String? = null)

    /** What the items page of the selected category needs beside its key. */
    data class ItemsCtx(val categoryId: Long?, val mediaType: MediaType, val sourceIds: List<Long>)

    val ctx: StateFlow<Ctx> = CustomizeViewModelMappedFlow(activeProfileSources(settings, sourceDao))
        .stateIn(viewModelScope, SharingStarted.Eagerly, Ctx(-1L, emptyList()))

    private val _section = MutableStateFlow(MediaType.LIVE)
    val section: StateFlow<MediaType> = _section

    private val _visibilityFilter = MutableStateFlow(CustomizeVisibilityFilter.ALL)
    val visibilityFilter: StateFlow<CustomizeVisibilityFilter> = _visibilityFilter

    private val _selectedCategory = MutableStateFlow<CustomizeCatRow?>(null)
    val selectedCategory: StateFlow<CustomizeCatRow?> = _selectedCategory

    private val unlocked = MutableStateFlow(false)

    val rows: StateFlow<List<CustomizeCatRow>> = combine(section, ctx, visibilityFilter) { t, c, f -> rows(t, c, f) }
        .transformLatest { viewCategoriesFlow(it, this@CustomizeViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val pinLock: StateFlow<PinLock> = combine(ctx.transformLatest { pinLockFlow(it, this@CustomizeViewModel) }, unlocked) { lock, open ->
        if (open) lock.copy(locked = false) else lock
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PinLock(true))

    val hideNewCategories: StateFlow<Boolean> = ctx.transformLatest { hideNewCategoriesFlow(it, this@CustomizeViewModel) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val currentSort: StateFlow<SettingsRepository.SortMode> = combine(ctx, section) { c, t -> currentSortPair(c, t) }
        .transformLatest { transformSortLatest(this, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.SortMode.PLAYLIST)

    /** The hidden items of the section, by customize key. */
    @Suppress("UNCHECKED_CAST")
    val hiddenChannels: StateFlow<Map<String, String>> = combine(ctx, section) { c, t -> hiddenChannelsPair(c, t) }
        .transformLatest<Pair<Ctx, MediaType>, Any?> { hiddenChannelsFlow(it, this@CustomizeViewModel) }
        .transform { emit(it as Map<String, String>) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    fun setSection(type: MediaType) {
        _section.value = type
        _selectedCategory.value = null
    }

    fun setVisibilityFilter(filter: CustomizeVisibilityFilter) { _visibilityFilter.value = filter }

    fun selectCategory(row: CustomizeCatRow?) { _selectedCategory.value = row }

    /** The selected category's items context, or null when none is selected. */
    fun ctxForItems(): ItemsCtx? {
        val row = _selectedCategory.value ?: return null
        return ItemsCtx(row.categoryId, section.value, ctx.value.sourceIdsFor(section.value))
    }

    /** Unlocks customizing when [pin] matches the profile's PIN. */
    fun unlock(pin: String): Boolean {
        val ok = Pin.verify(pin.trim(), pinLock.value.pin)
        if (ok) unlocked.value = true
        return ok
    }

    /** Sets, changes or (with null) removes the profile's customize PIN. */
    fun setPin(pin: String?) = onProfile { pid ->
        settings.setCustomizePin(pid, pin)
        unlocked.value = pin.isNullOrBlank() || unlocked.value
    }

    fun setHideNewCategories(hidden: Boolean) = onProfile { settings.setHideNewCategoriesDefault(it, hidden) }

    fun setSort(mode: SettingsRepository.SortMode) = viewModelScope.launch {
        when (section.value) {
            MediaType.LIVE -> settings.setSortLive(mode)
            MediaType.MOVIE -> settings.setSortMovies(mode)
            else -> settings.setSortSeries(mode)
        }
    }

    fun setHidden(row: CustomizeCatRow, hidden: Boolean) = onProfile {
        customize.setCategoryHidden(it, section.value, row.key, hidden)
    }

    fun rename(row: CustomizeCatRow, name: String?) = onProfile {
        customize.renameCategory(it, section.value, row.key, name?.takeIf { n -> n.trim() != row.originalName })
    }

    /** Moves [row] one step or to an end of the rail; the whole rail's order is stored. */
    fun move(row: CustomizeCatRow, kind: MoveKind) = onProfile { pid ->
        val keys = rows.value.map { it.key }
        val i = keys.indexOf(row.key)
        val moved = moveBlock(keys, i, i, kind) ?: return@onProfile
        customize.edit(pid, section.value) { c -> c.copy(categoryOrder = moved + (c.categoryOrder - moved.toSet())) }
    }

    fun createCustomCategory(name: String) = onProfile { customize.createCustomCategory(it, section.value, name) }

    fun deleteCustomCategory(row: CustomizeCatRow) = onProfile { pid ->
        customize.deleteCustomCategory(pid, section.value, row.key)
        customCategoryDao.deleteContext(pid, row.key)
    }

    /**
     * Restores [row] as the provider gave it: shown, with its own name and item order; a custom
     * category's members are shown again with their own names.
     */
    fun restore(row: CustomizeCatRow) = onProfile { pid ->
        val type = section.value
        customize.restoreCategory(pid, type, row.key, customCategoryDao.stableItemKeys(pid, row.key).toSet())
        contentOrderDao.clearContext(pid, type, row.key)
    }

    private fun onProfile(block: suspend (Long) -> Unit) = viewModelScope.launch {
        val pid = ctx.value.profileId.takeIf { it >= 0 } ?: settings.activeProfileId.first()
        if (pid >= 0) block(pid)
    }
}

/** The hidden items of each emission, by customize key. */
internal fun Flow<SectionCustomizations>.hiddenChannelsMap(): Flow<Map<String, String>> = HiddenChannelsMapFlow(this)

/** Unlocked when no PIN is set, else locked by the stored PIN hash. */
internal fun Flow<String?>.pinLockMap(): Flow<CustomizeViewModel.PinLock> = transform { pin ->
    if (pin == null) emit(CustomizeViewModel.PinLock(false)) else PinLockMapCollector(this).emit(pin)
}
