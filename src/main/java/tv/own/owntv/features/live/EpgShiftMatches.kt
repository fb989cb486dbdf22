package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations

/** `first` predicate for [LiveViewModel.setEpgShift]: the EPG shift stored for this [key] equals [minutes]. */
internal class EpgShiftMatches(
    private val key: String,
    private val minutes: Int?,
) : suspend (SectionCustomizations) -> Boolean {
    /**
     * A missing or non-numeric stored shift reads as null, so null minutes matches a cleared
     * shift.
     */
    override suspend fun invoke(customizations: SectionCustomizations) =
        customizations.epgShifts[key]?.toIntOrNull() == minutes
}
