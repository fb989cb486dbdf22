/*
 * Holds display data for a media details view; only title is required, and other fields default to
 * null, empty text or empty lists.
 */
package tv.own.owntv.features.shell.components

import tv.own.owntv.core.metadata.CastMember

data class MediaDetailsUi(
    val title: String,
    val subtitle: String? = null,
    val backdropUrl: String? = null,
    val logoUrl: String? = null,
    val posterUrl: String? = null,
    val metaLine: String = "",
    val genres: List<String> = emptyList(),
    val plot: String? = null,
    val cast: List<CastMember> = emptyList(),
)
