/*
 * Checks two pure rules of the download code: how HTTP codes and I/O errors become a
 * DownloadReason, and when ConnectionRamp may open one more connection, along with the rate
 * TransferRate gives from two samples.
 */
package tv.own.owntv.core.download

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.own.owntv.core.model.DownloadReason

class DownloadRulesTest {
    @Test
    fun httpCodesAndDiskErrorsMapToTheirReasons() {
        assertEquals(
            listOf(DownloadReason.ACCOUNT_BUSY, DownloadReason.REFUSED, DownloadReason.NOT_FOUND, DownloadReason.SERVER_ERROR, DownloadReason.HTTP_ERROR),
            listOf(509, 403, 410, 503, 418).map(DownloadReasons::ofHttp),
        )
        // The ENOSPC text is only on the cause, so ofError has to look past the outer message. A
        // plain IOException falls back to CONNECTION_LOST.
        assertEquals(DownloadReason.NO_SPACE, DownloadReasons.ofError(IOException("write failed", IOException("ENOSPC (No space left on device)"))))
        assertEquals(DownloadReason.CONNECTION_LOST, DownloadReasons.ofError(IOException("reset")))
    }

    @Test
    fun theRampAddsConnectionsOnlyWhileThroughputClimbsAndWithinTheCap() {
        val ramp = ConnectionRamp()
        assertTrue(ramp.shouldAdd(1, 8, 1000))
        assertTrue(ramp.shouldAdd(2, 8, 1100))
        assertFalse(ramp.shouldAdd(2, 2, 5000))
        assertFalse(ramp.shouldAdd(3, 8, 1200))
        assertFalse(ramp.shouldAdd(3, 8, 9000))
        // The first sample has nothing to compare with and gives null. The second gives 2000,
        // which is 1000 divided by 500, times 1000.
        assertEquals(null to 2000L, TransferRate().let { it.sample(0, 0) to it.sample(500, 1000) })
    }
}
