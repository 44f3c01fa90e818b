/*
 * Reads a URL line by line on an IO coroutine, passing each data: payload to onEvent and storing
 * any retry: value. When reading ends or fails while the scope is active,
 * handleDelayedConnectionAttempt runs; close cancels the scope to stop both.
 */
package cc.tortedex.sse

import cc.tortedex.sse.impl.handleDelayedConnectionAttempt
import java.net.URL
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

enum class ReadyState { CONNECTING, CLOSED }

class SseEventSourceImpl(
    val url: SseUrl,
    val delayProvider: (Int) -> Long?,
    val isConnectedProvider: (() -> Flow<Boolean>)? = null,
    val onEvent: (String) -> Unit
) {
    data class State(val state: ReadyState)
    enum class Intent { Connect }

    val internalState = MutableStateFlow(State(ReadyState.CONNECTING))
    val lineScope = CoroutineScope(Dispatchers.IO)
    var connectionAttempt = 0
    var reconnectionTime: Long? = null

    fun schedule(intent: Intent) = lineScope.launch {
        runCatching {
            URL(url.value).openStream().reader().forEachLine {
                ensureActive()
                if (it.startsWith("data:")) onEvent(it.drop(5).trim())
                // For "retry: 1", dropping six characters and trimming leaves "1", so
                // reconnectionTime becomes 1; non-numeric text sets it to null.
                if (it.startsWith("retry:")) reconnectionTime = it.drop(6).trim().toLongOrNull()
            }
        }
        if (isActive) handleDelayedConnectionAttempt()
    }

    fun close() = lineScope.cancel()
}
