package tv.own.owntv.core.sports.model

/** A team or individual athlete. */
data class Team(
    val id: String,
    val name: String,
    val shortName: String = name,
    val abbreviation: String = "",
    val location: String? = null,
    val logoUrl: String? = null,
    val isAthlete: Boolean = false,
    val country: String? = null,
)
