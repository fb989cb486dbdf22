/*
 * Maps short session codes onto race session types that do not depend on the racing category.
 */
package tv.own.owntv.core.sports.model

/**
 * Categorie-agnostische sessie-types.
 */
enum class RaceSession {
    PRACTICE_1, PRACTICE_2, PRACTICE_3, SPRINT_QUALIFYING, SPRINT, QUALIFYING, RACE;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "fp1", null or any unlisted code yields null.
         */
        fun of(code: String?): RaceSession? = when (code) {
            "FP1" -> PRACTICE_1
            "FP2" -> PRACTICE_2
            "FP3" -> PRACTICE_3
            "SS" -> SPRINT_QUALIFYING
            "SR" -> SPRINT
            "Qual" -> QUALIFYING
            "Race" -> RACE
            else -> null
        }
    }
}
