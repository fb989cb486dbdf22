package tv.own.owntv.core.sports

import java.text.Normalizer
import tv.own.owntv.core.sports.model.Team

/**
 * Team-name matching across spellings. A team's names fold into token sets
 * ([variantsOf]); a title matches a [Key] when any of its variants is fully
 * contained in the title's folded tokens. Folding removes diacritics, casing,
 * punctuation, number tokens, [NOISE] words and repeated letters, and maps
 * foreign spellings through [EXONYMS].
 */
object TeamNames {

    /** Club prefixes, boilerplate and connector words that carry no team identity. */
    private val NOISE: Set<String> = setOf(
        "fc", "sc", "ac", "afc", "cf", "sv", "tsv", "tsg", "vfl", "fsv", "bsc", "bv",
        "sk", "fk", "nk", "ssc", "ss", "as", "us", "sd", "cd", "ud", "rc", "rcd", "ca",
        "club", "calcio", "futbol", "fussball",
        "de", "del", "la", "el", "al", "the", "and",
    )

    /** Folded foreign spelling → folded English form. */
    private val EXONYMS: Map<String, String> = mapOf(
        "munchen" to "munich", "muenchen" to "munich",
        "koln" to "cologne", "koeln" to "cologne",
        "milano" to "milan", "torino" to "turin", "roma" to "rome",
        "napoli" to "naples", "firenze" to "florence", "genova" to "genoa",
        "venezia" to "venice", "lisboa" to "lisbon", "sevila" to "seville",
        "praha" to "prague", "wien" to "vienna", "bruxeles" to "brusels",
        "brusel" to "brusels", "moskva" to "moscow", "warszawa" to "warsaw",
        "kobenhavn" to "copenhagen", "goteborg" to "gothenburg",
        "beograd" to "belgrade", "bucuresti" to "bucharest", "nurnberg" to "nuremberg",
        "nuernberg" to "nuremberg",
        "deutschland" to "germany", "frankreich" to "france", "spanien" to "spain",
        "espana" to "spain", "italien" to "italy", "italia" to "italy",
        "turkiye" to "turkey", "turkei" to "turkey", "osterreich" to "austria",
        "schweiz" to "switzerland", "suisse" to "switzerland", "niederlande" to "netherlands",
        "holland" to "netherlands", "angleterre" to "england", "allemagne" to "germany",
        "alemania" to "germany", "inglaterra" to "england", "brasil" to "brazil",
        "brasilien" to "brazil",
    )

    /** Generic club-naming words: a variant made of only one of these is dropped. */
    private val GENERIC: Set<String> = setOf(
        "city", "united", "utd", "town", "county", "rovers", "athletic",
        "sporting", "real", "fc", "club", "team", "women", "w",
        "u19", "u21", "u23",
    )

    private val COMBINING = Regex("\\p{M}+")
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")
    private val DIGITS = Regex("\\p{N}+")
    // Runs of a repeated letter collapse to one.
    private val DOUBLED = Regex("(\\p{L})\\1+")

    /**
     * Fold [text] into matching tokens: lowercase, diacritics stripped
     * (NFKD + combining-mark removal, plus ı→i, ß→s and stroked letters), split on anything
     * that is not a letter or digit, number-only tokens dropped, repeated
     * letters collapsed, exonyms resolved, noise words dropped.
     */
    fun tokens(text: String): List<String> {
        // ı, ß and stroked letters (ł, ø, đ, ħ) have no NFKD decomposition, so they are replaced
        // first. Otherwise they would survive the combining-mark stripping.
        val nfkd = Normalizer.normalize(
            text.replace('ı', 'i').replace('ß', 's')
                .replace('ł', 'l').replace('Ł', 'L').replace('ø', 'o').replace('Ø', 'O')
                .replace('đ', 'd').replace('Đ', 'D').replace('ħ', 'h').replace('Ħ', 'H'),
            Normalizer.Form.NFKD,
        )
        // Order matters here. Repeated letters collapse before the EXONYMS lookup, so its keys are
        // written collapsed (sevila, brusels). They collapse again afterwards, because umlaut
        // folding can bring equal letters together. NOISE is checked last, against the final form.
        return COMBINING.replace(nfkd, "").lowercase()
            .split(NON_ALNUM)
            .asSequence()
            .filter { it.isNotEmpty() && !DIGITS.matches(it) }
            .map { DOUBLED.replace(it, "$1") }
            .map { EXONYMS[it] ?: EXONYMS[umlautFolded(it)] ?: umlautFolded(it) }
            .map { DOUBLED.replace(it, "$1") }
            .filter { it !in NOISE }
            .toList()
    }

    /** ae/oe/ue → a/o/u (muenchen → munchen), only for tokens longer than 3 chars. */
    private fun umlautFolded(s: String): String = if (s.length > 3) {
        s.replace("ae", "a").replace("oe", "o").replace("ue", "u")
    } else {
        s
    }


    /**
     * The variants of one team: its folded name, its short name, its name
     * without the location tokens, and the abbreviation when it is a word of
     * at least 3 letters. Empty and generic-only variants are dropped,
     * duplicates removed, order stable.
     */
    fun variantsOf(team: Team): List<Set<String>> {
        // Keeps the first-seen order and drops any variant equal to an earlier one.
        val out = LinkedHashSet<Set<String>>()

        fun add(tokens: List<String>) {
            val set = tokens.toSet()
            // A lone generic word such as "united" would match almost any title. Multi-token sets
            // that contain one are kept.
            if (set.isNotEmpty() && (set.size != 1 || set.single() !in GENERIC)) out += set
        }

        val name = tokens(team.name)
        add(name)
        add(tokens(team.shortName))
        team.location?.let { loc ->
            val nick = tokens(loc).toSet()
            // Location tokens go through the same folding, so name "Boston Celtics" with location
            // "Boston" gives {celtics}.
            add(name.filter { it !in nick })
        }
        // The abbreviation is only lowercased, not folded, so NOISE and EXONYMS do not apply to
        // it. Values like "LA" or "B04" are skipped.
        val abbr = team.abbreviation.lowercase()
        if (abbr.length >= 3 && abbr.all { it.isLetter() }) add(listOf(abbr))
        return out.toList()
    }

    /** A set of variants; a title matches when any variant is fully contained in its tokens. */
    class Key(val variants: List<Set<String>>) {
        /**
         * Title tokens must come from tokens() so they line up with the variants. A key with no
         * variants never matches. variantsOf and keyOfName never produce an empty variant, which
         * would match every title.
         */
        fun foundIn(titleTokens: Set<String>): Boolean =
            variants.any { titleTokens.containsAll(it) }
    }

    fun keyOf(team: Team): Key = Key(variantsOf(team))

    /** A key from raw names; names that fold to nothing are skipped, duplicates removed. */
    fun keyOfName(vararg names: String): Key = Key(
        names.mapNotNull { tokens(it).toSet().takeIf { s -> s.isNotEmpty() } }.distinct(),
    )
}
