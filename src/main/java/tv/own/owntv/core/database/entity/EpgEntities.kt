package tv.own.owntv.core.database.entity

import java.util.Objects

import tv.own.owntv.core.parser.EpgDetails

/**
 * Returns a copy of this row carrying [details]. [EpgDetails.NONE] leaves the receiver untouched.
 */
fun EpgProgrammeEntity.withDetails(details: EpgDetails): EpgProgrammeEntity =
    if (details == EpgDetails.NONE) this
    else copy(
        categories = details.categories,
        year = details.year,
        rating = details.rating,
        lengthMin = details.lengthMin,
        episode = details.episode,
    )
/** Hash of the programme's content fields. */
fun EpgProgrammeEntity.computeContentHash(): Int = Objects.hash(
    title, description, stopMs,
    categories, year, rating, lengthMin, episode,
)
