/*
 * Pairs section customizations with hidden ids into a LiveViewModel.CustState value.
 */
package tv.own.owntv.features.live

import tv.own.owntv.core.customize.SectionCustomizations

internal class CustResolvedState {
    operator fun invoke(custs: SectionCustomizations, hidden: Set<Long>) =
    LiveViewModel.CustState(custs, hidden)
}
