/*
 * Holds one episode entry as its series, season number, episode number and a resume flag.
 */
package tv.own.owntv.features.shell

data class RailEpisode(
    val series: String,
    val season: Int,
    val episode: Int,
    val resume: Boolean,
)
