/*
 * Holds a fixed, in-memory catalog of sports leagues and answers lookups against it. The leagues
 * list is built once when the object initializes, with a soccer helper for the football entries,
 * and a map keyed by each league's key is then derived from it. Queries take two routes: league
 * and competitionNames go through the map, while sports and leaguesOf scan the list, so the list's
 * order shapes their results. newLeagueKeys is a separate set of key strings that nothing in this
 * object checks against the list.
 */
package tv.own.owntv.core.sports

import tv.own.owntv.core.sports.model.League
import tv.own.owntv.core.sports.model.Match
import tv.own.owntv.core.sports.model.Sport

/**
 * A singleton whose properties are all read-only vals filled during initialization, and no member
 * changes them afterwards. Callers can share it freely without setup, but any league added at
 * runtime would need a different design, since both the list and the key map are fixed once built.
 */
object SportsCatalog {

    /**
     * Used as the slug of the one cricket entry, so cricket appears as a single catalog league
     * rather than one per competition. Being a const, it is already available while the leagues
     * initializer runs, even though that initializer builds its entries from it.
     */
    private const val CRICKET_ALL = "all"

    /**
     * Declaration order matters here: leaguesOf returns leagues in this order, and sports decides
     * whether a sport is listed by scanning this list. Soccer entries go through the soccer
     * helper, while every other sport calls League directly and can set an abbreviation. Country
     * is a two-letter code, or left out for international and multi-nation competitions. Only
     * soccer entries set hasTable explicitly by default; other sports pass hasTable = false only
     * where needed and otherwise get League's own default. The rugby slugs are numeric strings and
     * are used exactly as written.
     */
    val leagues: List<League> = listOf(
        // European football
        soccer("uefa.champions", "Champions League"),
        soccer("uefa.europa", "Europa League"),
        soccer("uefa.europa.conf", "Conference League"),
        soccer("uefa.nations", "Nations League"),
        soccer("uefa.super_cup", "UEFA Super Cup", table = false),
        soccer("uefa.wchampions", "Women's Champions League"),
        // International football
        soccer("fifa.world", "FIFA World Cup"),
        soccer("fifa.wwc", "FIFA Women's World Cup"),
        soccer("fifa.cwc", "FIFA Club World Cup"),
        soccer("fifa.worldq.uefa", "World Cup Qualifying – UEFA"),
        soccer("fifa.worldq.conmebol", "World Cup Qualifying – CONMEBOL"),
        soccer("fifa.worldq.concacaf", "World Cup Qualifying – Concacaf"),
        soccer("fifa.worldq.afc", "World Cup Qualifying – AFC"),
        soccer("fifa.worldq.caf", "World Cup Qualifying – CAF"),
        soccer("fifa.friendly", "International Friendlies", table = false),
        soccer("uefa.euro", "EURO"),
        soccer("uefa.weuro", "Women's EURO"),
        // England
        soccer("eng.1", "Premier League", country = "GB"),
        soccer("eng.2", "Championship", country = "GB"),
        soccer("eng.3", "League One", country = "GB"),
        soccer("eng.fa", "FA Cup", country = "GB", table = false),
        soccer("eng.league_cup", "Carabao Cup", country = "GB", table = false),
        soccer("eng.charity", "Community Shield", country = "GB", table = false),
        soccer("eng.w.1", "Women's Super League", country = "GB"),
        // Scotland
        soccer("sco.1", "Scottish Premiership", country = "GB"),
        soccer("sco.tennents", "Scottish Cup", country = "GB", table = false),
        soccer("sco.cis", "Scottish League Cup", country = "GB"),
        // Germany
        soccer("ger.1", "Bundesliga", country = "DE"),
        soccer("ger.2", "2. Bundesliga", country = "DE"),
        soccer("ger.dfb_pokal", "DFB-Pokal", country = "DE", table = false),
        // Spain
        soccer("esp.1", "LaLiga", country = "ES"),
        soccer("esp.2", "LaLiga 2", country = "ES"),
        soccer("esp.copa_del_rey", "Copa del Rey", country = "ES", table = false),
        soccer("esp.super_cup", "Supercopa de España", country = "ES", table = false),
        // Italy
        soccer("ita.1", "Serie A", country = "IT"),
        soccer("ita.2", "Serie B", country = "IT"),
        soccer("ita.coppa_italia", "Coppa Italia", country = "IT", table = false),
        soccer("ita.super_cup", "Supercoppa Italiana", country = "IT", table = false),
        // France
        soccer("fra.1", "Ligue 1", country = "FR"),
        soccer("fra.2", "Ligue 2", country = "FR"),
        soccer("fra.coupe_de_france", "Coupe de France", country = "FR", table = false),
        // Other European
        soccer("ned.1", "Eredivisie", country = "NL"),
        soccer("ned.cup", "KNVB Beker", country = "NL", table = false),
        soccer("por.1", "Liga Portugal", country = "PT"),
        soccer("por.taca.portugal", "Taça de Portugal", country = "PT", table = false),
        soccer("bel.1", "Pro League", country = "BE"),
        soccer("aut.1", "Austrian Bundesliga", country = "AT"),
        soccer("sui.1", "Swiss Super League", country = "CH"),
        soccer("den.1", "Superliga", country = "DK"),
        soccer("nor.1", "Eliteserien", country = "NO"),
        soccer("swe.1", "Allsvenskan", country = "SE"),
        soccer("gre.1", "Greek Super League", country = "GR"),
        soccer("tur.1", "Süper Lig", country = "TR"),
        soccer("tur.2", "1. Lig", country = "TR"),
        // Middle East / Asia
        soccer("ksa.1", "Saudi Pro League", country = "SA"),
        soccer("ksa.kings.cup", "King's Cup", country = "SA", table = false),
        soccer("afc.champions", "AFC Champions League Elite"),
        soccer("afc.cup", "AFC Champions League Two"),
        soccer("afc.asian.cup", "AFC Asian Cup"),
        soccer("ind.1", "Indian Super League", country = "IN"),
        // Africa
        soccer("caf.champions", "CAF Champions League"),
        soccer("caf.nations", "Africa Cup of Nations"),
        // North & South America
        soccer("usa.1", "MLS", country = "US"),
        soccer("usa.nwsl", "NWSL", country = "US"),
        soccer("mex.1", "Liga MX", country = "MX"),
        soccer("concacaf.champions", "Concacaf Champions Cup", table = false),
        soccer("concacaf.leagues.cup", "Leagues Cup"),
        soccer("concacaf.gold", "Concacaf Gold Cup"),
        soccer("bra.1", "Brasileirão", country = "BR"),
        soccer("bra.copa_do_brazil", "Copa do Brasil", country = "BR", table = false),
        soccer("arg.1", "Liga Profesional", country = "AR"),
        soccer("conmebol.libertadores", "Copa Libertadores"),
        soccer("conmebol.sudamericana", "Copa Sudamericana"),
        soccer("conmebol.america", "Copa América"),

        // Basketball
        League(Sport.BASKETBALL, "nba", "NBA", country = "US"),
        League(Sport.BASKETBALL, "wnba", "WNBA", country = "US"),
        League(Sport.BASKETBALL, "mens-college-basketball", "NCAA Basketball", abbreviation = "NCAAM", country = "US"),
        League(Sport.BASKETBALL, "womens-college-basketball", "NCAA Women's Basketball", abbreviation = "NCAAW", country = "US"),
        League(Sport.BASKETBALL, "fiba", "FIBA World Cup"),

        // Tennis
        League(Sport.TENNIS, "atp", "ATP"),
        League(Sport.TENNIS, "wta", "WTA"),

        // Cricket
        League(Sport.CRICKET, CRICKET_ALL, "Cricket"),

        // Racing
        League(Sport.RACING, "f1", "Formula 1", abbreviation = "F1"),
        League(Sport.RACING, "irl", "IndyCar", country = "US"),
        League(Sport.RACING, "nascar-premier", "NASCAR Cup Series", abbreviation = "NASCAR", country = "US"),
        League(Sport.RACING, "nascar-secondary", "NASCAR O'Reilly Auto Parts Series", abbreviation = "NASCAR O'Reilly", country = "US"),
        League(Sport.RACING, "nascar-truck", "NASCAR Truck Series", abbreviation = "NASCAR Truck", country = "US"),

        // Hockey
        League(Sport.HOCKEY, "nhl", "NHL", country = "US"),
        League(Sport.HOCKEY, "olympics-mens-ice-hockey", "Olympic Men's Ice Hockey"),
        League(Sport.HOCKEY, "olympics-womens-ice-hockey", "Olympic Women's Ice Hockey"),

        // American football
        League(Sport.FOOTBALL, "nfl", "NFL", country = "US"),
        League(Sport.FOOTBALL, "college-football", "College Football", abbreviation = "NCAAF", country = "US"),

        // MMA
        League(Sport.MMA, "ufc", "UFC"),
        League(Sport.MMA, "pfl", "PFL"),
        League(Sport.MMA, "ofc", "ONE Championship", abbreviation = "ONE"),

        // Baseball
        League(Sport.BASEBALL, "mlb", "MLB", country = "US"),
        League(Sport.BASEBALL, "world-baseball-classic", "World Baseball Classic", hasTable = false),

        // Golf
        League(Sport.GOLF, "pga", "PGA Tour"),
        League(Sport.GOLF, "eur", "DP World Tour"),
        League(Sport.GOLF, "lpga", "LPGA Tour"),
        League(Sport.GOLF, "liv", "LIV Golf"),

        // Rugby
        League(Sport.RUGBY, "180659", "Six Nations"),
        League(Sport.RUGBY, "164205", "Rugby World Cup"),
        League(Sport.RUGBY, "244293", "The Rugby Championship"),
        League(Sport.RUGBY, "271937", "Champions Cup"),
        League(Sport.RUGBY, "267979", "Premiership Rugby", country = "GB"),
        League(Sport.RUGBY, "270559", "Top 14", country = "FR"),
        League(Sport.RUGBY, "270557", "United Rugby Championship"),
        League(Sport.RUGBY, "242041", "Super Rugby Pacific"),
        League(Sport.RUGBY, "17567", "Nations Championship"),
        League(Sport.RUGBY, "289234", "International Test Matches", hasTable = false),
        League(Sport.RUGBY, "272073", "European Challenge Cup"),
        League(Sport.RUGBY, "268565", "British & Irish Lions Tour", hasTable = false),
        League(Sport.RUGBY, "289237", "Women's Rugby World Cup"),

        // Rugby league + Aussie rules
        League(Sport.RUGBY_LEAGUE, "3", "NRL", country = "AU"),
        League(Sport.AUSSIE_RULES, "afl", "AFL", country = "AU"),

        // Volleyball
        League(Sport.VOLLEYBALL, "womens-college-volleyball", "NCAA Women's Volleyball", abbreviation = "NCAAW", country = "US"),

        // Lacrosse
        League(Sport.LACROSSE, "pll", "Premier Lacrosse League", abbreviation = "PLL", country = "US"),
        League(Sport.LACROSSE, "nll", "National Lacrosse League", abbreviation = "NLL"),
    )

    /**
     * Built from leagues at initialization, so it must stay declared after leagues; placed
     * earlier, it would read the list before it exists. associateBy keeps the last entry when two
     * leagues share a key, so a duplicate key would leave the earlier league impossible to find
     * through league() while leaguesOf would still return both.
     */
    private val byKey = leagues.associateBy { it.key }

    /**
     * A single map lookup that returns null for any key not in the catalog, including keys that
     * differ only in case or spacing. competitionNames builds its key with League.keyOf from a
     * match's sport and slug, so that function and League.key must produce identical strings for a
     * match's league to be recognised. For example, a match whose sport and slug are not listed
     * yields null here, leaving only the match's own league name in the result.
     */
    fun league(key: String): League? = byKey[key]

    /** Competition labels for a match: the catalog's name for its league first, then the
     *  league name the match itself carries, without duplicates. */
    fun competitionNames(match: Match): List<String> =
        listOfNotNull(league(League.keyOf(match.sport, match.leagueSlug))?.name, match.leagueName).distinct()

    /** Sports that have at least one league in the catalog, in declaration order. */
    val sports: List<Sport>
        get() = Sport.entries.filter { s -> leagues.any { it.sport == s } }

    /**
     * A linear scan of leagues that keeps catalog order, so leaguesOf(Sport.TENNIS) returns ATP
     * then WTA. A sport with no entries gives an empty list rather than null, and the result is a
     * new list on each call, so callers may hold it without it changing underneath them.
     */
    fun leaguesOf(sport: Sport): List<League> = leagues.filter { it.sport == sport }

    /** Keys ("sport/slug") of the leagues that were newly added to the catalog. */
    val newLeagueKeys: Set<String> = setOf(
        "soccer/uefa.super_cup",
        "soccer/uefa.wchampions",
        "soccer/fifa.wwc",
        "soccer/fifa.cwc",
        "soccer/fifa.worldq.conmebol",
        "soccer/fifa.worldq.concacaf",
        "soccer/fifa.worldq.afc",
        "soccer/fifa.worldq.caf",
        "soccer/fifa.friendly",
        "soccer/uefa.weuro",
        "soccer/eng.3",
        "soccer/eng.charity",
        "soccer/sco.tennents",
        "soccer/sco.cis",
        "soccer/esp.2",
        "soccer/esp.super_cup",
        "soccer/ita.2",
        "soccer/ita.super_cup",
        "soccer/fra.2",
        "soccer/ned.cup",
        "soccer/por.taca.portugal",
        "soccer/den.1",
        "soccer/nor.1",
        "soccer/swe.1",
        "soccer/gre.1",
        "soccer/ksa.kings.cup",
        "soccer/afc.cup",
        "soccer/afc.asian.cup",
        "soccer/caf.champions",
        "soccer/caf.nations",
        "soccer/usa.nwsl",
        "soccer/concacaf.champions",
        "soccer/concacaf.leagues.cup",
        "soccer/concacaf.gold",
        "soccer/bra.copa_do_brazil",
        "soccer/conmebol.sudamericana",
        "soccer/conmebol.america",
        "basketball/womens-college-basketball",
        "basketball/fiba",
        "racing/nascar-secondary",
        "racing/nascar-truck",
        "hockey/olympics-mens-ice-hockey",
        "hockey/olympics-womens-ice-hockey",
        "mma/pfl",
        "mma/ofc",
        "baseball/world-baseball-classic",
        "rugby/17567",
        "rugby/289234",
        "rugby/272073",
        "rugby/268565",
        "rugby/289237",
        "volleyball/womens-college-volleyball",
        "lacrosse/pll",
        "lacrosse/nll",
    )

    /**
     * Fixes the sport to SOCCER and renames the table flag to hasTable. Because table defaults to
     * true, only cups and one-off fixtures pass false. For example, soccer("eng.fa", "FA Cup",
     * country = "GB", table = false) becomes League(Sport.SOCCER, "eng.fa", "FA Cup", country =
     * "GB", hasTable = false). No abbreviation is passed, so every soccer entry gets League's
     * default abbreviation. Being a function rather than a property, it can be called from the
     * leagues initializer even though it is declared below it.
     */
    private fun soccer(slug: String, name: String, country: String? = null, table: Boolean = true): League =
        League(Sport.SOCCER, slug, name, country = country, hasTable = table)
}
