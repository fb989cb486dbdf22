/*
 * Wraps timeshiftGaps in a getter that reads the list of ranges again on each call.
 */
package tv.own.owntv.features.shell

import kotlin.ranges.LongRange
import tv.own.owntv.features.live.LiveViewModel

internal fun timeshiftGapsFunction(liveVm: LiveViewModel): () -> List<LongRange> = liveVm::timeshiftGaps
