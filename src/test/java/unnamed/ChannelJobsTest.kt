package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelJobsTest {
    @Test fun runWithResultSendsOrReportsTheClosedChannel() = runBlocking {
        val channel = MessageChannel(Channel(1))
        assertEquals(SendResult(Unit), runWithResult(this, channel, "a"))
        assertEquals("a", channel.receive())
        channel.close(null)
        assertTrue(runWithResult(this, channel, "b").holder is SendClosed)
    }
}
