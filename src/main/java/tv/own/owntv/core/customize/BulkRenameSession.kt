package tv.own.owntv.core.customize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * One bulk rename of a set of items: the choice popup, the rule builder, the review of the new
 * names and the restore confirm, as [screen] steps. [write] stores renames by customize key (a
 * null name drops the rename).
 */
class BulkRenameSession(
    private val scope: CoroutineScope,
    private val write: suspend (Map<String, String?>) -> Unit,
) {
    enum class Screen { NONE, CHOICE, BUILDER, REVIEW, RESTORE_CONFIRM, REFUSED }

    private val _screen = MutableStateFlow(Screen.NONE)
    val screen: StateFlow<Screen> = _screen

    /** The items as (customize key, name the rules start from). */
    private val _entries = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val entries: StateFlow<List<Pair<String, String>>> = _entries

    private val _rules = MutableStateFlow<List<RenameRules.Rule>>(emptyList())
    val rules: StateFlow<List<RenameRules.Rule>> = _rules

    private val _options = MutableStateFlow(RenameRules.Options())
    val options: StateFlow<RenameRules.Options> = _options

    private val _preview = MutableStateFlow<List<BulkPreviewRow>>(emptyList())
    val preview: StateFlow<List<BulkPreviewRow>> = _preview

    /** Opens the choice popup on [entries]; more than [MAX_ITEMS] are refused. */
    fun start(entries: List<Pair<String, String>>) {
        _entries.value = entries
        _screen.value = if (entries.size > MAX_ITEMS) Screen.REFUSED else Screen.CHOICE
    }

    fun openBuilder() { _screen.value = Screen.BUILDER }

    fun backToChoice() { _screen.value = Screen.CHOICE }

    fun editRules() { _screen.value = Screen.BUILDER }

    fun requestRestore() { _screen.value = Screen.RESTORE_CONFIRM }

    fun submitRules(rules: List<RenameRules.Rule>, options: RenameRules.Options) {
        _rules.value = rules
        _options.value = options
        _preview.value = previewOf(_entries.value, rules, options)
        _screen.value = Screen.REVIEW
    }

    /** Reviews the automatic clean-up rules, leaving spaces trimmed. */
    fun autoCleanup() = submitRules(RenameRules.autoCleanup, _options.value.copy(trimLeftovers = true))

    /** Stores every new name that changes and is not blank, then closes. */
    fun applyAll() {
        val names = _preview.value.filter { !it.unchanged && !it.blankRejected }.associate { it.key to it.newName }
        scope.launch { if (names.isNotEmpty()) write(names) }
        close()
    }

    /** Drops the rules without renaming anything. */
    fun declineAll() {
        _rules.value = emptyList()
        close()
    }

    fun done() = close()

    /** Drops the renames of every item, back to the provider's names. */
    fun confirmRestore() {
        val names = _entries.value.associate { it.first to null }
        scope.launch { write(names) }
        close()
    }

    fun dismissRefused() = close()

    fun close() {
        _screen.value = Screen.NONE
        _preview.value = emptyList()
    }

    companion object {
        const val MAX_ITEMS = 5000

        /** Each entry's new name, flagged when it is unchanged, blank or shared with another entry. */
        fun previewOf(
            entries: List<Pair<String, String>>,
            rules: List<RenameRules.Rule>,
            options: RenameRules.Options,
        ): List<BulkPreviewRow> {
            val renamed = entries.map { (key, old) -> Triple(key, old, RenameRules.apply(old, rules, options)) }
            val counts = renamed.groupingBy { it.third.lowercase() }.eachCount()
            return renamed.map { (key, old, new) ->
                BulkPreviewRow(
                    key = key,
                    oldName = old,
                    newName = new,
                    unchanged = new == old,
                    blankRejected = new.isBlank(),
                    duplicate = new.isNotBlank() && counts.getValue(new.lowercase()) > 1,
                )
            }
        }
    }
}
