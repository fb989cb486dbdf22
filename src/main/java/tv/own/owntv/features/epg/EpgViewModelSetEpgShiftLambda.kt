package tv.own.owntv.features.epg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.customize.SectionCustomizations

/** Suspends until [EpgViewModel.custom] emits customizations that carry [minutes] as the EPG shift for [key]. */
internal class EpgViewModelSetEpgShiftLambda(
    private val viewModel: EpgViewModel,
    private val key: String,
    private val minutes: Int?,
) {
    /**
     * A null minutes also matches a key absent from epgShifts, since map lookup returns null
     * there.
     */
    suspend operator fun invoke(scope: CoroutineScope): SectionCustomizations =
        viewModel.custom.first { it.epgShiftMatches(key, minutes) }
}
