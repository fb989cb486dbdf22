package tv.own.owntv.core.sports

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import tv.own.owntv.core.sports.model.Match

/**
 * Sport programmes airing now or starting soon, and which of the user's channels carry them.
 *
 * Grouped by sport, then by start time.
 */
class SportOnChannels(
    private val data: WatchData,
    private val now: () -> Long = System::currentTimeMillis,
) {
  /**
   * A continuous read: emits [read] right away and again every [REFRESH_MS].
   */
  fun observe(matches: () -> List<Match> = { emptyList() }): Flow<Map<GuideSport, List<GuideSportItem>>> =
    flow {
      // Runs until the collector cancels. The lambda is called again each round, so a changed
      // match list is picked up on the next refresh.
      while (true) {
        emit(read(matches()))
        delay(REFRESH_MS)
      }
    }

  /**
   * One read at [now]. Programmes that are already confirmed as one of [matches] are left out;
   * the same title at the same start on several channels becomes one item.
   */
  suspend fun read(matches: List<Match> = emptyList()): Map<GuideSport, List<GuideSportItem>> =
    withContext(Dispatchers.Default) {
      // A single clock read, so the window and all comparisons in this pass share one instant.
      val from = now()
    // Keys once, not per programme.
    val keyed = matches.map { WatchMatcher.Keys(it) }
    // From eight hours back to thirty minutes ahead. At now = 20:00 that is 12:00 to 20:30.
    val airing = data.programmes(from - LOOKBACK_MS, SOON_MS + from, from)
    val candidates =
      airing.mapNotNull { p ->
        // A programme that already is one of the given matches is skipped.
        val tokens = TeamNames.tokens(p.title).toSet()
        // A confirmed hit means the title already maps to a supplied match, so the programme is
        // dropped before any sport check.
        val known = keyed.any { WatchMatcher.hit(it, tokens) == WatchMatcher.Hit.CONFIRMED }
        if (known) {
          return@mapNotNull null
        }
        val sport = sportOf(p.title, p.categories)
        when {
          sport != null -> Triple(p, sport, false)
          // A title that only looks like a fixture ("A - B", "A vs B") needs a sports channel.
          isFixture(p.title) -> Triple(p, GuideSport.OTHER, true)
          else -> null
        }
      }
    // Skips the channel lookup when nothing qualifies.
    if (candidates.isEmpty()) {
      emptyMap()
    } else {
      // One lookup for all guide keys of the candidates, not one per programme.
      val placements = data.channelsForGuideKeys(candidates.map { it.first.epgChannelId }.toSet())
      val telecasts =
        candidates.mapNotNull { (p, sport, fixture) ->
          val channels = placements[p.epgChannelId].orEmpty()
          // A fixture-only match is kept only where the channel name or guide id reads as sport.
          val carrying =
            channels.filter { isSportsChannel(it.name) || !fixture || isSportsChannel(p.epgChannelId) }
          // A programme with no remaining channel is dropped.
          carrying.takeIf { it.isNotEmpty() }?.let { Triple(p, sport, it) }
        }
      val items =
        telecasts.groupBy { (p, _) -> p.title.trim().lowercase() to p.startMs }.map { (_, same) ->
          val (p, sport) = same.first()
          GuideSportItem(
            sport = sport,
            title = p.title.trim(),
            startMs = p.startMs,
            stopMs = p.stopMs,
            channels = same.flatMap { it.third }.distinctBy { it.id },
          )
        }
      // groupBy keeps first-seen order, so the map lists sports in enum order and each list by
      // start time.
      items.sortedWith(compareBy({ it.sport.ordinal }, { it.startMs })).groupBy { it.sport }
    }
  }

  companion object {
    /** How long before now a programme that is still on may have started. */
    private const val LOOKBACK_MS = 8 * 3600_000L

    /** How often [observe] re-reads. */
    const val REFRESH_MS = 5 * 60_000L

    /** How far ahead a start still counts as soon. */
    const val SOON_MS = 30 * 60_000L

    /** Words that name each sport, across languages. */
    private val WORDS: List<Pair<GuideSport, Set<String>>> = listOf(
      GuideSport.HANDBALL to setOf(
        "handball",
        "balonmano",
        "pallamano",
        "hentbol",
        "hbl",
        "ehf",
      ),
      GuideSport.DARTS to setOf("darts", "dart", "pdc"),
      GuideSport.SNOOKER to setOf("snooker"),
      GuideSport.CYCLING to setOf("radsport", "cycling", "cyclisme", "ciclismo", "bisiklet", "radrennen"),
      GuideSport.TENNIS to setOf("tennis", "tenis", "atp", "wta"),
      GuideSport.BASKETBALL to setOf("basketball", "basket", "baloncesto", "basketbol", "nba", "euroleague", "bbl"),
      GuideSport.ICE_HOCKEY to setOf("eishockey", "hockey", "nhl", "del", "hokey"),
      GuideSport.MOTORSPORT to setOf(
        "motorsport",
        "formel",
        "formula",
        "motogp",
        "nascar",
        "indycar",
        "rallye",
        "rally",
        "dtm",
        "superbike",
        "grand",
        "prix",
      ),
      GuideSport.CRICKET to setOf("cricket", "ipl", "odi"),
      GuideSport.COMBAT to
        setOf("boxen", "boxing", "boxe", "boks", "ufc", "mma", "kickboxing", "wrestling", "wwe"),
      GuideSport.AMERICAN_FOOTBALL to setOf("nfl", "superbowl", "ncaaf"),
      GuideSport.BASEBALL to setOf("baseball", "mlb", "beisbol"),
      GuideSport.GOLF to setOf("golf", "pga"),
      GuideSport.RUGBY to setOf("rugby"),
      GuideSport.VOLLEYBALL to setOf("volleyball", "volley", "voleibol", "voleybol", "pallavolo"),
      GuideSport.ATHLETICS to setOf("leichtathletik", "athletics", "athletisme", "atletismo", "marathon"),
      GuideSport.WINTER to setOf("biathlon", "skispringen", "ski", "langlauf", "bobsleigh", "rodeln"),
      GuideSport.FOOTBALL to
        setOf(
          "fussball",
          "fusball",
          "football",
          "soccer",
          "futbol",
          "calcio",
          "futebol",
          "voetbal",
          "bundesliga",
          "premier",
          "league",
          "laliga",
          "liga",
          "serie",
          "ligue",
          "champions",
          "europa",
          "pokal",
          "dfb",
          "uefa",
          "fifa",
          "super",
          "lig",
        ),
    )

    /** Multi-word names, tested before the single words; the first hit decides. */
    private val PHRASES: List<Pair<GuideSport, List<String>>> = listOf(
      GuideSport.AMERICAN_FOOTBALL to listOf("american football", "football americain", "futbol americano"),
      GuideSport.WINTER to listOf("ski alpin", "alpine skiing", "ski jumping"),
      GuideSport.ICE_HOCKEY to listOf("ice hockey"),
      GuideSport.MOTORSPORT to listOf("formula 1", "formula one", "formel 1", "grand prix", "grosser preis"),
    )

    private val SPORT_CATEGORY: Set<String> =
      setOf("sport", "sports", "deporte", "deportes", "spor", "esporte", "live sport")

    /**
     * Words that name a sport only together with a sports category or a second word of the same
     * sport; alone they don't make a programme sport.
     */
    private val WEAK: Set<String> =
      setOf(
        "grand",
        "prix",
        "super",
        "lig",
        "liga",
        "serie",
        "premier",
        "league",
        "europa",
        "champions",
        "formula",
        "basket",
        "del",
        "odi",
        "ski",
      )

    /** Split to tokens: any run of characters that are neither letters nor digits. */
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * The sport a programme belongs to, or null. Reads the categories and the title together.
     */
    fun sportOf(title: String, categories: String?): GuideSport? {
      // Categories come first and are read together with the title.
      val text = listOfNotNull(categories, title).joinToString(" ")
      val raw = text.lowercase().split(NON_WORD).filter { it.isNotEmpty() }
      // Phrases are matched as whole words against the space-joined tokens of both tokenisations.
      val spaced = " " + TeamNames.tokens(text).joinToString(" ") + " | " +
        raw.joinToString(" ") + " "
      // The first matching phrase in list order returns at once. So "American Football" gives
      // AMERICAN_FOOTBALL before "football" could give FOOTBALL.
      PHRASES.firstOrNull { (_, words) -> words.any { " $it " in spaced } }
        ?.let { (sport, _) -> return sport }
      // Union of both tokenisations, so a word found by either one counts.
      val toks = TeamNames.tokens(text).toSet() + raw
      // Only the categories can supply the sports-category signal; "sport" in a title does not.
      val lang = categories?.let { TeamNames.tokens(it).toHashSet() } ?: emptySet<String>()
      // List order decides ties. FOOTBALL is last, so "basketball bundesliga" gives BASKETBALL.
      for ((sport, words) in WORDS) {
        // For football, "premier league" holds no strong word but two weak ones, which is enough
        // by the count rule.
        val strong = words - WEAK
        when {
          // A word that isn't weak names the sport on its own.
          toks.any { it in strong } -> return sport
          // Under a sports category any word of the sport counts.
          lang.any { it in SPORT_CATEGORY } && toks.any { it in words } -> return sport
          // Otherwise two words of the same sport are needed.
          words.count { it in toks } >= 2 -> return sport
        }
      }
      return null
    }

    /**
     * The separator needs whitespace on both sides. "Bayern vs. Dortmund" matches; "Spider-Man"
     * does not.
     */
    private val FIXTURE = Regex(
      """\S\s+(?:[-\u2013\u2014:]|v|vs\.?|gegen|contre|x)\s+\S""",
      RegexOption.IGNORE_CASE,
    )

    fun isFixture(title: String) = FIXTURE.containsMatchIn(title)

    /** Channel names or guide ids that read as a sports channel. */
    private val SPORTS_CHANNEL = Regex(
      "sport|dazn|eurosport|bein|espn|tsn|arena|eleven|setanta|tnt ?sport|premier ?sports" +
        "|canal\\+ ?(?:sport|foot)|movistar ?(?:deportes|liga)|dyn|magenta ?sport|sky ?sport" +
        "|laliga ?tv|nba ?tv|nfl|mlb|nhl",
      RegexOption.IGNORE_CASE,
    )

    /**
     * Case-insensitive substring test anywhere in the text, so "Sky Sport News HD" matches.
     */
    fun isSportsChannel(nameOrId: String) = SPORTS_CHANNEL.containsMatchIn(nameOrId)
  }
}
