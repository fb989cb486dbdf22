/*
 * Wraps the section customizations and the hidden id set into a CustState without changing either.
 */
package tv.own.owntv.features.series

import tv.own.owntv.core.customize.SectionCustomizations

class CustStateBuilder : suspend (SectionCustomizations, Set<Long>) -> SeriesViewModel.CustState {
    override suspend fun invoke(
        c: SectionCustomizations,
        hidden: Set<Long>,
    ): SeriesViewModel.CustState = SeriesViewModel.CustState(c, hidden)
}
