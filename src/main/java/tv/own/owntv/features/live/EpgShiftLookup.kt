package tv.own.owntv.features.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import tv.own.owntv.core.customize.SectionCustomizations

/** Key+value lookup for [LiveViewModel.setEpgShift]: the emission whose EPG shift for this key has [minutes]. */
internal class EpgShiftLookup(
    private val model: LiveViewModel,
    private val key: String,
    private val minutes: Int?,
) : suspend (CoroutineScope) -> SectionCustomizations {
    /**
     * Suspends until custom emits a matching value; if custom completes without one, first throws
     * NoSuchElementException.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        model.custom.first(EpgShiftMatches(key, minutes))
}
