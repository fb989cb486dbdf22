package tv.own.owntv.features.search

import tv.own.owntv.core.content.ProgrammeSearchResult
import tv.own.owntv.core.database.dao.ChannelSearchResult
import tv.own.owntv.core.database.entity.MovieEntity
import tv.own.owntv.core.database.entity.SeriesEntity

/**
 * One row of the search results list: a section [Heading] or a single result under it
 * ([Channel], [AllChannels], [Programme], [Movie], [Series]). [key] identifies the row, prefixed
 * by its kind so rows of different kinds never collide.
 */
internal sealed interface Entry {
    /**
     * Heading keys come from the caller and must not clash with the other kinds' keys.
     */
    val key: String

    /** A section heading. */
    data class Heading(
        val text: String,
        override val key: String,
    ) : Entry

    data class Channel(
        val row: ChannelSearchResult,
    ) : Entry {
        override val key = "c${row.channel.id}"
    }

    /** A single row standing for all [count] matching channels. */
    data class AllChannels(
        val count: Int,
    ) : Entry {
        /**
         * The key is fixed, so a list can hold at most one such row.
         */
        override val key = "all-channels"
    }

    data class Programme(
        val found: ProgrammeSearchResult,
    ) : Entry {
        /**
         * Keyed by programme and channel together, so one programme found on two channels gives
         * two distinct rows.
         */
        override val key = "p${found.programme.id}-${found.channel.id}"
    }

    data class Movie(
        val movie: MovieEntity,
    ) : Entry {
        override val key = "m${movie.id}"
    }

    data class Series(
        val series: SeriesEntity,
    ) : Entry {
        override val key = "s${series.id}"
    }
}
