/*
 * Asks the live view model to show its channel categories.
 */
package tv.own.owntv.features.shell

import tv.own.owntv.features.live.LiveViewModel

internal fun showLiveCategories(liveVm: LiveViewModel) {
    liveVm.showCategories()
}
