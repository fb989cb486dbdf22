package tv.own.owntv.core.customize

/** One section's (Live, Movies or Series) customizations for a profile, all keyed by [CustomizeKeys]. */
data class SectionCustomizations(
    val hiddenItems: Map<String, String> = emptyMap(),
    val itemNames: Map<String, String> = emptyMap(),
    val categoryNames: Map<String, String> = emptyMap(),
    val hiddenCategories: Set<String> = emptySet(),
    val customCategories: List<CustomCategory> = emptyList(),
    val movedFromOrigin: Map<String, String> = emptyMap(),
    val categoryOrder: List<String> = emptyList(),
    val epgShifts: Map<String, String> = emptyMap(),
    val epgMatches: Map<String, String> = emptyMap(),
) {
    /** The user's guide matches of this section's channels. */
    val epgMatchResolver: EpgMatchResolver get() = EpgMatchResolver(epgMatches)

    /** A category the user made; [id] is its key. */
    data class CustomCategory(val id: String, val name: String)
}
