/*
 * Checks RenameRules: rule order, prefix and suffix matching, case handling, token splitting, the
 * built-in cleanup and the flags of the bulk preview.
 */
package tv.own.owntv.core.customize

import org.junit.Assert.assertEquals
import org.junit.Test
import tv.own.owntv.core.customize.RenameRules.Action
import tv.own.owntv.core.customize.RenameRules.Placement
import tv.own.owntv.core.customize.RenameRules.Rule

class RenameRulesTest {
    @Test
    fun rulesRunInOrderAtTheirEnd() {
        // One rule can hold several comma-separated tokens.
        val rules = listOf(
            Rule(Action.REMOVE, Placement.PREFIX, "uk:, [VIP]"),
            Rule(Action.REMOVE, Placement.SUFFIX, "HD"),
            Rule(Action.ADD, Placement.SUFFIX, "(GB)"),
        )
        // Trace: the prefix UK: matches uk: ignoring case, and the doubled space disappears. Only
        // the trailing HD is removed while the middle one stays, and then (GB) is appended.
        assertEquals("News HD Live (GB)", RenameRules.apply("UK:  News HD Live HD", rules, RenameRules.Options()))
        // Case kept: the lower-case token no longer matches.
        assertEquals("UK: News (GB)", RenameRules.apply("UK: News", rules, RenameRules.Options(ignoreCase = false)))
        assertEquals(listOf("uk:", "[VIP]"), RenameRules.tokensOf(rules[0]))
    }

    @Test
    fun autoCleanupDropsTagsAndSymbols() {
        // The prefix, the star symbol and the FHD and HEVC tags are all removed, leaving just the
        // name.
        val clean = RenameRules.apply("UK: ★ Sky Cinema FHD HEVC", RenameRules.autoCleanup, RenameRules.Options())
        assertEquals("Sky Cinema", clean)
    }

    @Test
    fun previewFlagsUnchangedBlankAndDuplicateNames() {
        val rows = BulkRenameSession.previewOf(
            listOf("a" to "UK: News", "b" to "News", "c" to "UK:"),
            listOf(Rule(Action.REMOVE, Placement.PREFIX, "UK:")),
            RenameRules.Options(),
        )
        assertEquals(listOf("News", "News", ""), rows.map { it.newName })
        assertEquals(listOf(false, true, false), rows.map { it.unchanged })
        assertEquals(listOf(true, true, false), rows.map { it.duplicate })
        assertEquals(listOf(false, false, true), rows.map { it.blankRejected })
    }
}
