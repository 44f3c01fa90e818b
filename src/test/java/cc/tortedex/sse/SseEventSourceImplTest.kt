/*
 * Runs a source over a temp file, waits up to five seconds for CLOSED, and checks that only the
 * event "a" arrived.
 */
package cc.tortedex.sse

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first

class SseEventSourceImplTest {
    fun testReconnectsUntilProviderGivesUp() = runBlocking {
        val file = java.io.File.createTempFile("sse", "")
        file.writeText("retry: 1\ndata: a\n")
        val events = mutableListOf<String>()
        // The first call deletes the file and yields 9999; later calls return null because the
        // delete fails.
        val source = SseEventSourceImpl(SseUrl("file:$file"), { if (file.delete()) 9999L else null }) { events += it }
        source.schedule(SseEventSourceImpl.Intent.Connect)
        withTimeout(5000) { source.internalState.first { it.state == ReadyState.CLOSED } }
        check(events == listOf("a"))
    }
}
