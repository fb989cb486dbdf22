package tv.own.owntv.core.database.entity

/** A programme's description text, keyed by programme id. */
data class EpgProgrammeText(val id: Long, val description: String?)
