/*
 * Marks the source as connecting, then in a coroutine on lineScope waits for a retry delay and for
 * connectivity before scheduling a new Connect intent. A null answer from delayProvider ends
 * retrying, so the source is closed instead.
 */
package cc.tortedex.sse.impl

import cc.tortedex.sse.ReadyState
import cc.tortedex.sse.SseEventSourceImpl
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal fun SseEventSourceImpl.handleDelayedConnectionAttempt() {
    internalState.value = internalState.value.copy(state = ReadyState.CONNECTING)

    lineScope.launch {
        val providedDelay =
            delayProvider(++connectionAttempt) ?: run {
                internalState.value = internalState.value.copy(state = ReadyState.CLOSED)
                close()
                return@launch
            }

        // A set reconnectionTime overrides the provided delay, but the provider still decides
        // whether a retry happens.
        delay(reconnectionTime ?: providedDelay)
        waitForInternetConnection()
        schedule(SseEventSourceImpl.Intent.Connect)
    }
}

// Suspends until the connectivity provider reports a connection; returns at once if no provider is set.
private suspend fun SseEventSourceImpl.waitForInternetConnection() {
    val isConnectedProvider = isConnectedProvider ?: return

    // first() suspends until a true value arrives, ignoring false emissions.
    isConnectedProvider()
        .filter { it }
        .first()
}
