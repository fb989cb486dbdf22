package tv.own.owntv.core.customize

/**
 * The bulk rename rules: each [Rule] adds a text before or after a name, or removes its tokens (a
 * comma-separated list) from that end; automatic clean-up rules remove what their [Rule.pattern]
 * matches. Rules run in order on every name.
 */
object RenameRules {
    enum class Action { ADD, REMOVE }

    enum class Placement { PREFIX, SUFFIX }

    /** The automatic clean-up rules, each shown by its label instead of a value. */
    enum class AutoLabel { COUNTRY_PROVIDER, QUALITY_CODEC, EMOJI_SYMBOLS }

    data class Rule(
        val action: Action,
        val placement: Placement,
        val value: String,
        val autoLabel: AutoLabel? = null,
        /** A regular expression whose matches are removed; set on automatic clean-up rules. */
        val pattern: String? = null,
    )

    data class Options(val trimLeftovers: Boolean = true, val ignoreCase: Boolean = true)

    /** The rule's value split at commas, trimmed, blanks dropped: `HD, UK:` gives `HD` and `UK:`. */
    fun tokensOf(rule: Rule): List<String> = rule.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** The clean-up that removes country and provider tags, quality and codec tags, emoji and symbols. */
    val autoCleanup: List<Rule> = listOf(
        Rule(Action.REMOVE, Placement.PREFIX, "", AutoLabel.COUNTRY_PROVIDER,
            """^\s*(?:\[[^\]]{1,16}\]|\([^)]{1,16}\)|[A-Za-z]{2,4}(?:[-+][A-Za-z0-9]{1,6})?\s*[:|]|\|[^|]{1,16}\|)\s*"""),
        Rule(Action.REMOVE, Placement.SUFFIX, "", AutoLabel.QUALITY_CODEC,
            """(?:[\s\-|]*[\[(]?\b(?:FHD|UHD|HD|SD|HQ|4K|8K|HEVC|H\.?26[45]|x26[45]|HDR10?|2160p|1080[pi]|720p|576p|480p|50fps|60fps)[\])]?)+\s*$"""),
        Rule(Action.REMOVE, Placement.PREFIX, "", AutoLabel.EMOJI_SYMBOLS,
            """[\p{So}\p{Sk}\x{2022}\x{25A0}-\x{25FF}\x{2600}-\x{27BF}\x{FE0F}\x{200D}]+"""),
    )

    /** [name] with every rule of [rules] applied in order. */
    fun apply(name: String, rules: List<Rule>, options: Options): String {
        var out = name
        for (rule in rules) {
            out = when {
                rule.pattern != null -> Regex(rule.pattern, regexOptions(options)).replace(out, "")
                rule.action == Action.ADD -> tokensOf(rule).firstOrNull()?.let { token ->
                    if (rule.placement == Placement.PREFIX) "$token $out" else "$out $token"
                } ?: out
                else -> tokensOf(rule).fold(out) { n, token -> removeAtEnd(n, token, rule.placement, options) }
            }
            if (options.trimLeftovers) out = out.replace(Regex("\\s{2,}"), " ").trim()
        }
        return out
    }

    private fun regexOptions(options: Options) = if (options.ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet()

    private fun removeAtEnd(name: String, token: String, placement: Placement, options: Options): String {
        val n = if (options.trimLeftovers) name.trim() else name
        return when (placement) {
            Placement.PREFIX -> if (n.startsWith(token, options.ignoreCase)) n.substring(token.length) else n
            Placement.SUFFIX -> if (n.endsWith(token, options.ignoreCase)) n.substring(0, n.length - token.length) else n
        }
    }
}
