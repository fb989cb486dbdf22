/*
 * Builds a streams search route. It takes the title, a year found in it when none is given,
 * optional year and tmdb parameters, and a series or movie type.
 */
package tv.own.owntv.features.panel

import java.net.URLEncoder

/** Builds the in-app streams search route for a title. */
object PanelStreamLink {
    fun route(title: String, type: String, year: Int? = null, tmdbId: Int? = null): String {
        val inferredYear = year ?: Regex("\\b(?:19|20)\\d{2}\\b")
            .find(title)
            ?.value
            ?.toIntOrNull()
        // For example, "Heat (1995)" gives year 1995, title "Heat" and route
        // "streams/?type=movie&from_home=1&q=Heat&year=1995".
        val cleanTitle = title
            .replace(Regex("\\s*\\((?:19|20)\\d{2}\\)"), "")
            .trim()
            .take(160)
        return buildString {
            append("streams/?type=")
            // Any type other than "series" becomes movie.
            append(if (type == "series") "series" else "movie")
            append("&from_home=1&q=")
            append(URLEncoder.encode(cleanTitle, "UTF-8"))
            if (inferredYear != null) append("&year=$inferredYear")
            // A zero or negative tmdbId is left out.
            if (tmdbId != null && tmdbId > 0) append("&tmdb=$tmdbId")
        }
    }
}
