/*
 * Holds the user's sports preferences as one immutable value and converts it to and from a compact
 * JSON object. Callers read effective values through orderSports, rankOf, followedLeagues and
 * preferredLanguages, which fall back to the catalog or the app language when a setting is unset.
 * toJson writes short keys that fromJson reads back. fromJson replaces any missing or malformed
 * field with the constructor default, and passes lists and numbers through SettingsImportRules. A
 * new field needs a matching key on both sides, or it is lost on the next save and load.
 */
package tv.own.owntv.core.sports

import org.json.JSONArray
import org.json.JSONObject
import tv.own.owntv.core.settings.SettingsImportRules
import tv.own.owntv.core.sports.model.Sport

/**
 * The constructor defaults are the single source of defaults: fromJson builds an empty instance
 * and reads each fallback from it.
 */
data class SportsConfig(
    val leagues: List<String> = emptyList(),   // league keys, oblíbenost = pořadí
    val allSports: Boolean = false,
    val sportOrder: List<Sport> = emptyList(), // pořadí sportů; chybějící na konci
    val autoRebuild: AutoRebuild = AutoRebuild.H4,
    val teams: List<FollowedTeam> = emptyList(),
    val languages: Set<String>? = null,        // null → odvoď z jazyka aplikace
    val countries: Set<String> = emptySet(),
    val minQuality: MinQuality = MinQuality.ANY,
    val onlyConfirmed: Boolean = false,
    val strictFilter: Boolean = true,
    val sourceIds: Set<Long> = emptySet(),
    val rememberFilters: Boolean = false,      // pamatovat si filtry mezi zobrazeními
    val spoilerFree: Boolean = false,          // skrývat výsledky
    val scoreInInfoBar: Boolean = true,        // u live kanálu skóre v info liště
    val liveRefreshSeconds: Int = 30,          // jak často stahovat zápasy pro info lištu
    val showLikely: Boolean = true,            // stránka Sport ukazuje odhadované/nejisté kanály
    val rememberedChannels: Map<String, RememberedChannel> = emptyMap(),  // zapamatovaný kanál per liga
    val alerts: GoalAlerts = GoalAlerts(),     // upozornění na skóre
    val reminderLeadMinutes: Int = DEFAULT_REMINDER_LEAD_MINUTES,  // předstih připomínky zápasu
    val calendarRefreshDays: Int = DEFAULT_CALENDAR_REFRESH_DAYS,  // jak často aktualizovat kalendář zápasů
    val playedTeams: Map<String, Played> = emptyMap(),   // odehrané týmy s počtem
    val playedLeagues: Map<String, Played> = emptyMap(), // odehrané ligy s počtem
) {
    /** Sporty řazené dle uživatele (preferované první; neuvedené na konci v původním pořadí). */
    fun orderSports(sports: List<Sport>): List<Sport> = sports.sortedWith(
        compareBy<Sport> { sportOrder.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    )

    /** Klíč řazení (pořadí sportu, pořadí ligy); neuvedené sporty za uvedenými, neuvedené ligy na konci. */
    fun rankOf(sport: Sport, leagueKey: String): Pair<Int, Int> {
        // Unlisted sports rank after every listed one and keep enum order among themselves. For
        // example, with two sports listed, an unlisted sport of ordinal 3 gets 2 + 3 = 5, while
        // listed sports get 0 or 1, so the two groups never collide.
        val s = sportOrder.indexOf(sport).let { if (it < 0) sportOrder.size + sport.ordinal else it }
        // Unlisted leagues share Int.MAX_VALUE, so they sort after all listed leagues of the same
        // sport.
        val l = leagues.indexOf(leagueKey).let { if (it < 0) Int.MAX_VALUE else it }
        return s to l
    }

    /** Efektivní množina sledovaných lig (allSports = všechny z katalogu). */
    fun followedLeagues(): Set<String> =
        if (allSports) SportsCatalog.leagues.mapTo(linkedSetOf()) { it.key }
        else leagues.toCollection(linkedSetOf())

    /** Efektivní kódy preferovaných jazyků; výchozí = primární jazyk aplikace. */
    fun preferredLanguages(appLanguage: String): Set<String> =
        languages ?: run {
            // Only the primary subtag is kept, upper-cased: "en-US" becomes "EN" and "cs" becomes
            // "CS".
            val code = appLanguage.substringBefore('-').uppercase()
            // A primary code that is not exactly two letters long gives an empty set. This
            // fallback applies only when languages is null; an explicit empty set stays empty.
            setOfNotNull(code.takeIf { it.length == 2 })
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("leagues", JSONArray(leagues.toList()))
        put("allSports", allSports)
        // Sports are stored by enum name and matched by name on load, so renaming a Sport constant
        // drops it from a saved order.
        put("sportOrder", JSONArray(sportOrder.map { it.name }))
        put("autoRebuild", autoRebuild.name)
        put("teams", JSONArray().apply {
            // Teams store the sport's path, not its enum name, and fromJson resolves it with
            // Sport.ofPath.
            for (t in teams) put(
                JSONObject().put("s", t.sport.path).put("id", t.id)
                    .put("n", t.name).put("ab", t.abbreviation)
            )
        })
        // The key is left out when languages is null, so fromJson's optJSONArray returns null and
        // the derive-from-app-language case survives a save and load.
        languages?.let { put("languages", JSONArray(it.toList())) }
        put("countries", JSONArray(countries.toList()))
        put("minQuality", minQuality.name)
        put("onlyConfirmed", onlyConfirmed)
        // The JSON keys "strict" and "sources" differ from the field names; fromJson must use the
        // same spelling.
        put("strict", strictFilter)
        put("sources", JSONArray(sourceIds.toList()))
        put("rememberFilters", rememberFilters)
        put("spoilerFree", spoilerFree)
        put("scoreInInfoBar", scoreInInfoBar)
        put("liveRefreshSeconds", liveRefreshSeconds)
        put("showLikely", showLikely)
        put("channels", JSONObject().apply {
            // putOpt skips a null country, and fromJson turns a missing or empty "c" back into
            // null.
            for ((lg, ch) in rememberedChannels) put(
                lg, JSONObject().put("n", ch.name).putOpt("c", ch.country)
            )
        })
        put("alerts", JSONObject().put("on", alerts.enabled).put("closed", alerts.whenClosed)
            .put("kinds", JSONArray(alerts.kinds.map { it.name }))
            .put("myTeams", alerts.myTeams).put("leagues", alerts.followedLeagues)
            .put("card", alerts.liveCard))
        put("reminderLead", reminderLeadMinutes)
        put("calendarRefreshDays", calendarRefreshDays)
        // Teams and leagues share one "played" object under the keys "t" and "l", each written by
        // playedJson.
        put("played", JSONObject()
            .put("t", playedJson(playedTeams)).put("l", playedJson(playedLeagues)))
    }

    // Each entry becomes an object with name "n", abbreviation "ab" and count "c", the shape that
    // played() parses.
    private fun playedJson(m: Map<String, Played>): JSONObject = JSONObject().apply {
        for ((k, p) in m) put(k, JSONObject().put("n", p.name).put("ab", p.abbreviation).put("c", p.count))
    }

    companion object {
        const val DEFAULT_REMINDER_LEAD_MINUTES = 10
        val REMINDER_LEAD_CHOICES = listOf(5, 10, 15, 30)
        const val DEFAULT_CALENDAR_REFRESH_DAYS = 7
        // Volby intervalu obnovy kalendáře ve dnech.
        val CALENDAR_REFRESH_CHOICES = listOf(1, 2, 3, 4, 5, 6, 7, 10, 14, 21, 30)
        const val MAX_PLAYED = 60

        /**
         * Null, blank or unparseable input yields a fully default config instead of an exception.
         */
        fun fromJson(raw: String?): SportsConfig {
            if (raw.isNullOrBlank()) return SportsConfig()
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return SportsConfig()
            val d = SportsConfig()
            val a = o.optJSONObject("alerts")
            // A missing autoRebuild or minQuality gives an empty string, so valueOf throws and the
            // default is used. Unknown sport names are dropped, and distinct keeps only the first
            // of any duplicates.
            return SportsConfig(
                leagues = SettingsImportRules.sportsLeagues(strings(o.optJSONArray("leagues"))),
                allSports = o.optBoolean("allSports", d.allSports),
                sportOrder = strings(o.optJSONArray("sportOrder"))
                    .mapNotNull { n -> Sport.entries.firstOrNull { it.name == n } }.distinct(),
                autoRebuild = runCatching { AutoRebuild.valueOf(o.optString("autoRebuild")) }
                    .getOrDefault(d.autoRebuild),
                teams = objects(o.optJSONArray("teams")).mapNotNull { t ->
                    val s = Sport.ofPath(t.optString("s")) ?: return@mapNotNull null
                    // optString returns "" for a missing id, and such teams are skipped. Of teams
                    // with an equal key, distinctBy keeps the first.
                    val id = t.optString("id").ifEmpty { return@mapNotNull null }
                    FollowedTeam(s, id, t.optString("n"), t.optString("ab"))
                }.distinctBy { it.key },
                languages = o.optJSONArray("languages")
                    ?.let { SettingsImportRules.sportsCodes(strings(it), 2) },
                countries = SettingsImportRules.sportsCodes(strings(o.optJSONArray("countries")), 2),
                minQuality = runCatching { MinQuality.valueOf(o.optString("minQuality")) }
                    .getOrDefault(d.minQuality),
                onlyConfirmed = o.optBoolean("onlyConfirmed", d.onlyConfirmed),
                strictFilter = o.optBoolean("strict", d.strictFilter),
                sourceIds = SettingsImportRules.sportsSources(longs(o.optJSONArray("sources"))),
                rememberFilters = o.optBoolean("rememberFilters", d.rememberFilters),
                spoilerFree = o.optBoolean("spoilerFree", d.spoilerFree),
                scoreInInfoBar = o.optBoolean("scoreInInfoBar", d.scoreInInfoBar),
                liveRefreshSeconds = SettingsImportRules.sportsLiveRefresh(
                    o.optInt("liveRefreshSeconds", d.liveRefreshSeconds)),
                showLikely = o.optBoolean("showLikely", d.showLikely),
                rememberedChannels = o.optJSONObject("channels")?.let { ch ->
                    ch.keys().asSequence().mapNotNull { lg ->
                        val c = ch.optJSONObject(lg) ?: return@mapNotNull null
                        // A channel whose name is blank after trimming, or whose value is not an
                        // object, is dropped rather than stored with an empty name.
                        val n = c.optString("n").trim().ifEmpty { return@mapNotNull null }
                        // An empty country string is normalised to null, matching what toJson
                        // omits.
                        lg to RememberedChannel(n, c.optString("c").ifEmpty { null })
                    }.toMap()
                } ?: emptyMap(),
                alerts = a?.let { ao ->
                    GoalAlerts(
                        enabled = ao.optBoolean("on", d.alerts.enabled),
                        whenClosed = ao.optBoolean("closed", d.alerts.whenClosed),
                        kinds = ao.optJSONArray("kinds")?.let { arr ->
                            strings(arr).mapNotNull { runCatching { AlertKind.valueOf(it) }.getOrNull() }.toSet()
                        } ?: d.alerts.kinds,
                        myTeams = ao.optBoolean("myTeams", d.alerts.myTeams),
                        followedLeagues = ao.optBoolean("leagues", d.alerts.followedLeagues),
                        liveCard = ao.optBoolean("card", d.alerts.liveCard),
                    )
                } ?: d.alerts,
                reminderLeadMinutes = SettingsImportRules.sportsReminderLead(o.optInt("reminderLead", d.reminderLeadMinutes)),
                calendarRefreshDays = SettingsImportRules.sportsCalendarRefresh(o.optInt("calendarRefreshDays", d.calendarRefreshDays)),
                playedTeams = played(o.optJSONObject("played")?.optJSONObject("t")),
                playedLeagues = played(o.optJSONObject("played")?.optJSONObject("l")),
            )
        }

        /**
         * Entries that are not objects are skipped, and a missing count reads as 0. The map is
         * built first and then passed whole through SettingsImportRules.sportsPlayed.
         */
        private fun played(o: JSONObject?): Map<String, Played> =
            (o?.let { obj ->
                obj.keys().asSequence().mapNotNull { k ->
                    val p = obj.optJSONObject(k) ?: return@mapNotNull null
                    k to Played(p.optString("n"), p.optString("ab"), p.optInt("c"))
                }.toMap()
            } ?: emptyMap()).let(SettingsImportRules::sportsPlayed)

        private fun strings(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            // Elements that are not strings are skipped silently: ["a", 3, null] gives ["a"].
            return (0 until arr.length()).mapNotNull { arr.opt(it) as? String }
        }

        private fun longs(arr: JSONArray?): List<Long> {
            if (arr == null) return emptyList()
            // Any JSON number is accepted and truncated by toLong, so 12.9 becomes 12. Numeric
            // strings such as "12" are skipped.
            return (0 until arr.length()).mapNotNull { (arr.opt(it) as? Number)?.toLong() }
        }

        private fun objects(arr: JSONArray?): List<JSONObject> {
            if (arr == null) return emptyList()
            // Elements that are not objects are dropped, so one bad team entry does not discard
            // the rest.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
    }
}
