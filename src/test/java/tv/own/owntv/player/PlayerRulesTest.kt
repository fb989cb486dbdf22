package tv.own.owntv.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayerRulesTest {
    private fun input(retries: Int = 0, alt: Boolean = false, php: Boolean = false, err: String? = null, live: Boolean = false) =
        StartFailureLadder.Input(live, hasUrl = true, autoRetries = retries, maxRetries = 3, altFormatAvailable = alt,
            catchupPhpAvailable = php, triedTolerantDemux = false, lastMpvError = err)

    @Test
    fun startFailureLadderOrder() {
        assertEquals(StartFailureLadder.Rung.ALT_FORMAT, StartFailureLadder.next(input(alt = true, php = true)))
        assertEquals(StartFailureLadder.Rung.CATCHUP_PHP, StartFailureLadder.next(input(php = true)))
        assertEquals(StartFailureLadder.Rung.AUTO_RETRY, StartFailureLadder.next(input(retries = 2)))
        // A hard refusal gets only the first retry; broken data then tries tolerant demuxing once.
        assertEquals(StartFailureLadder.Rung.AUTO_RETRY, StartFailureLadder.next(input(err = "HTTP error 403")))
        assertNull(StartFailureLadder.next(input(retries = 1, err = "HTTP error 403")))
        assertEquals(StartFailureLadder.Rung.TOLERANT_DEMUX,
            StartFailureLadder.next(input(retries = 3, err = "Invalid data found when processing input")))
    }

    @Test
    fun errorClassification() {
        assertEquals(PlayerFailureReason.SESSION_LIMIT, PlayerErrors.reasonFor("HTTP error 458"))
        assertEquals(PlayerFailureReason.NOT_FOUND, PlayerErrors.reasonFor("ERROR_CODE_IO_BAD_HTTP_STATUS: HTTP error 404"))
        assertEquals(PlayerFailureReason.HTTP_REFUSED, PlayerErrors.reasonFor("http error 403 Forbidden"))
        assertEquals(PlayerFailureReason.NETWORK, PlayerErrors.reasonFor("connect timed out"))
        assertEquals(PlaybackFailure.StreamLink, PlayerErrors.visibleFailure("HTTP error 401", "u", PlaybackFailure.Channel))
        assertEquals(PlaybackFailure.Channel, PlayerErrors.visibleFailure("???", "u", PlaybackFailure.Channel))
        assertEquals(true, OwnTVPlayer.isSessionLimitRefusal("HTTP error 458"))
        assertEquals(false, OwnTVPlayer.isHardHttpRefusal("HTTP error 458"))
    }
}
