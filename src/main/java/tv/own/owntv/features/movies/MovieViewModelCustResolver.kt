/*
 * Wraps section customizations and the set of hidden ids into a CustState, passing both through as
 * given.
 */
package tv.own.owntv.features.movies

import tv.own.owntv.core.customize.SectionCustomizations
import tv.own.owntv.features.movies.MovieViewModel.CustState

class MovieViewModelCustResolver {
    suspend operator fun invoke(customizations: SectionCustomizations, hidden: Set<Long>): CustState =
        CustState(customizations, hidden)
}
